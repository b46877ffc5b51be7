package net.pelvevik.android.core;

/**
 * A calculated position as the host app receives it: coordinates in pixels of the surface's map.
 */
public final class Location {

    private final double xPixels;
    private final double yPixels;

    /**
     * Package-private, so only classes in this package create a Location. Both fields are final
     * and are read from the Position once, here.
     */
    Location(Position position) {
        this.xPixels = position.getX();
        this.yPixels = position.getY();
    }

    /**
     * @return X coordinate in pixels
     */
    public double getXPixels() {
        return xPixels;
    }

    /**
     * @return Y coordinate in pixels
     */
    public double getYPixels() {
        return yPixels;
    }

    // Stands for this class's decoder of obfuscated string constants. The encoded constants and
    // their key are not in the source, so the argument is returned as it is.
    public static String decode(Object encoded) {
        return (String) encoded;
    }
}
