/*
 * Changes the alpha channel of packed ARGB ints.
 */
package graphics;

/**
 * Small helpers on packed ARGB color values.
 */
public class ColorTools {

    /**
     * @return the color with its alpha channel replaced by {@code alpha} (0 to 255)
     */
    public static int setAlpha(int color, int alpha) {
        // Example: color 0x80336699 with alpha 255 gives 0xff336699; alpha 256 masks to 0.
        return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
    }
}
