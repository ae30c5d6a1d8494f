package renmevan.sketsa.util;

import java.text.ParseException;

import org.apache.batik.parser.AbstractParser;
import org.apache.batik.parser.LengthParser;
import org.apache.batik.parser.PathParser;
import org.apache.batik.parser.PointsParser;

/**
 * Utility methods to validate the SVG data types of attribute values
 */
public class DataTypeUtilities {

    private DataTypeUtilities() {
    }

    /**
     * Validate a length value, for example <code>10</code>, <code>2.5cm</code> or <code>50%</code>
     * @param value the value to check
     * @throws ParseException if the value is not a valid length
     */
    public static void validateLength(String value) throws ParseException {
        parse(new LengthParser(), value, "Invalid length value \"" + value + "\".\n"
                + "A length is a number with an optional unit (px, pt, pc, mm, cm, in, em, ex or %), "
                + "e.g. 10, 2.5cm or 50%.");
    }

    /**
     * Validate a list of points, for example <code>10,10 20,30 5,40</code>
     * @param value the value to check
     * @throws ParseException if the value is not a valid list of points
     */
    public static void validatePointList(String value) throws ParseException {
        parse(new PointsParser(), value, "Invalid points value \"" + value + "\".\n"
                + "Points are pairs of x,y coordinates, e.g. 10,10 20,30 5,40.");
    }

    /**
     * Validate path data, for example <code>M 10 10 L 20 30 Z</code>
     * @param value the value to check
     * @throws ParseException if the value is not valid path data
     */
    public static void validatePathData(String value) throws ParseException {
        String message = "Invalid path data \"" + value + "\".\n"
                + "Path data is a list of commands (M, L, H, V, C, S, Q, T, A, Z) with their coordinates, "
                + "starting with a moveto, e.g. M 10 10 L 20 30 Z.";
        parse(new PathParser(), value, message);
        String str = value.trim();
        if (str.length() > 0 && str.charAt(0) != 'M' && str.charAt(0) != 'm') {
            throw new ParseException(message, 0);
        }
    }

    /**
     * Parse the value with the Batik parser, whose error is turned into a java.text.ParseException
     */
    private static void parse(AbstractParser parser, String value, String message) throws ParseException {
        try {
            parser.parse(value);
        } catch (org.apache.batik.parser.ParseException ex) {
            ParseException pe = new ParseException(message, Math.max(ex.getColumnNumber() - 1, 0));
            pe.initCause(ex);
            throw pe;
        }
    }
}
