package unnamed;

/**
 * Equality is by name string or by the same instance, and hashCode is identity-based.
 */
public final class Material2 {
    /**
     * Defaults are mid-grey, fully opaque, with detail level 1 and flags 7.
     */
    public int color = 0x808080;
    public int tileU;
    public int tileV;
    public Bitmap2 diffuseMap;
    /**
     * Set from diffuseMap only by resolveTexture, which also sets mapLoaded and frame. It is left
     * unchanged while diffuseMap is null or its frame's alphaBlend is false.
     */
    public Bitmap2 activeMap;
    public boolean mapLoaded;
    public int frame = 0;
    public boolean transparent;
    public int shininess;
    public int blend;
    public int detailLevel;
    public CharBuffer nameTable = CharBuffer.create();
    public boolean textured;
    public int alpha = 255;
    public boolean lit;
    public boolean twoSided;
    private boolean dirty;
    public int flags = 7;
    public Bitmap2 bumpMap;

    /**
     * Initialize the state to default values.
     */
    public Material2() {
        this.detailLevel = 1;
    }

    /**
     * Returns a copy of this RenderState.
     */
    public final Material2 copy() {
        // Create a new instance with default values.
        Material2 newInstance = new Material2();
        // Copy the name from the current instance to the new instance.
        newInstance.nameTable.set(nameTable);
        // Copy all the scalar attributes from the current instance to the new instance.
        newInstance.color = color;
        newInstance.tileU = tileU;
        newInstance.tileV = tileV;
        newInstance.mapLoaded = mapLoaded;
        newInstance.frame = frame;
        newInstance.transparent = transparent;
        newInstance.shininess = shininess;
        newInstance.blend = blend;
        newInstance.detailLevel = detailLevel;
        newInstance.alpha = alpha;
        newInstance.lit = lit;
        newInstance.twoSided = twoSided;
        newInstance.flags = flags;
        newInstance.textured = textured;
        newInstance.dirty = dirty;
        // Share the textures between the current instance and the new instance.
        newInstance.diffuseMap = diffuseMap;
        newInstance.activeMap = activeMap;
        newInstance.bumpMap = bumpMap;
        // Return the new instance of the current object.
        return newInstance;
    }

    /**
     * Returns the hash code value for this RenderState.
     */
    public final int hashCode() {
        // Two materials with the same name, such as a copy and its source, hash differently and
        // are not equal to each other.
        return super.hashCode();
    }

    /**
     * Compares a name or another object with this RenderState.
     *
     * @return true if the given string equals the name
     *         or it's the same object on the heap
     */
    public final boolean equals(Object obj) {
        // A String argument matches on the name, so lookups can find a state by name.
        if (obj instanceof String) {
            // Only a compareTo result of 0 counts as a match; any other String is unequal.
            if (nameTable.compareTo((String) obj) == 0) {
                return true;
            } else {
                return false;
            }
        } else if (this == obj) {
            return true;
        }
        return false;
    }

    /**
     * Makes the diffuse map the active map once it is valid.
     */
    public final void resolveTexture() {
        // Check if the diffuse map is not null and is valid.
        if (this.diffuseMap != null && this.diffuseMap.frame.alphaBlend) {
            // Set the active map to the diffuse map.
            this.activeMap = this.diffuseMap;
            // Indicate that the map is loaded.
            this.mapLoaded = true;
            // Set the frame to the active map's variant.
            this.frame = this.activeMap.frame.transparentColor;
        }
    }
}
