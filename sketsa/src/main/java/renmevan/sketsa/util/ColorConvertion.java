package renmevan.sketsa.util;

import java.awt.Color;

/**
 * Utility method to convert colors to and from their SVG string form
 */
public class ColorConvertion {
    /** private constructor, we never initialize this class */
    private ColorConvertion() {
        throw new Error("ColorConvertion is a utility class for static methods");
    }

    /**
     * Returns the color as a hexadecimal string in the form <code>#rrggbb</code>
     * (lower case). The alpha component is ignored.
     * @param color the color
     * @return the hexadecimal string, for example <code>#ff0000</code> for red
     */
    public static String toHexString(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
