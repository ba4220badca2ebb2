package unnamed;

/**
 * A named element of a scene (a 3D group or a GUI entity), held in Context.children and found
 * there by name through equals(String).
 */
public abstract class NamedResource {
    public CharBuffer name = CharBuffer.create();
    /** the container or object that holds this element */
    public Object owner;
    public boolean visible = true;
    public Object payload;
    public int capacity;

    /**
     * Frees the name once and sets it to null; after that equals matches no String and a second
     * call does nothing.
     */
    public void dispose() {
        if (name != null) {
            name.release();
            name = null;
        }
    }

    /**
     * A String matches when it equals the name; anything else only when it is this object.
     */
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            return name != null && name.compareTo((String) obj) == 0;
        }
        return this == obj;
    }
}
