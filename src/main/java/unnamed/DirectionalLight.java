package unnamed;

public final class DirectionalLight {
    public int diffuseColor;
    public int specularColor;
    public int specularLevel;
    public int specularPower;
    /**
     * Never replaced: the constructor copies into this vector, so the (0, -1, 0) default is always
     * overwritten.
     */
    public Vector3 direction = new Vector3(0.0f, -1.0f, 0.0f);
    /**
     * Matched by equals when a String is passed.
     */
    public CharBuffer nameTable = CharBuffer.create();

    /**
     * Creates a light with specular level 320 and specular power 120.
     *
     * @param direction     the direction the light shines in.
     * @param diffuseColor  the diffuse colour.
     * @param specularColor the specular colour.
     */
    public DirectionalLight(Vector3 direction, int diffuseColor, int specularColor) {
        // Use the default specular level 320 and power 120.
        this(direction, diffuseColor, specularColor, 320, 120);
    }

    /**
     * Creates a light with the given direction, colours and specular settings.
     *
     * @param direction     the direction the light shines in; it is stored unitized.
     * @param diffuseColor  the diffuse colour.
     * @param specularColor the specular colour.
     * @param specularLevel the specular level, 255 for 1.0.
     * @param specularPower the specular power, 4096 for 1.0.
     */
    private DirectionalLight(Vector3 direction, int diffuseColor, int specularColor, int specularLevel, int specularPower) {
        // The argument is copied into the owned default vector, so later changes to the caller's
        // vector do not reach this light.
        this.direction.set(direction);
        // Stored unitized, so any nonzero length given by the caller yields the same direction.
        this.direction.normalize();
        this.diffuseColor = diffuseColor;
        this.specularColor = specularColor;
        this.specularLevel = specularLevel;
        this.specularPower = specularPower;
    }

    /**
     * Kept as identity hashing, so two lights with the same name still hash differently.
     */
    public final int hashCode() {
        return super.hashCode();
    }

    public final boolean equals(Object obj) {
        // A String argument is compared against the name, so a light can be found by its name
        // in a list of lights.
        if (obj instanceof String) {
            // Only a compareTo result of 0 counts as a match.
            if (nameTable.compareTo((String) obj) == 0) {
                return true;
            } else {
                return false;
            }
        } else if (this == obj) {
            return true;
        }
        // Reached for any other object, including a different light with the same name.
        return false;
    }
}
