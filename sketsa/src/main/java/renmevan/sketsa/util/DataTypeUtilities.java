package renmevan.sketsa.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.batik.parser.AbstractParser;
import org.apache.batik.parser.LengthParser;
import org.apache.batik.parser.PathParser;
import org.apache.batik.parser.PointsParser;

/**
 * Utility method to validate the SVG data types of attribute values
 */
public class DataTypeUtilities {
    /** the character code in the messages of the Batik parsers */
    private static final Pattern CHARACTER_CODE = Pattern.compile("code:? (-?\\d+)");

    /** private constructor, we never initialize this class */
    private DataTypeUtilities() {
        throw new Error("DataTypeUtilities is a utility class for static methods");
    }

    /**
     * Validate a length value, for example <code>10</code>, <code>2.5cm</code> or <code>50%</code>
     * @param value the value to check
     * @throws ParseException if the value is not a valid length
     */
    public static void validateLength(String value) throws ParseException {
        if (value == null || value.trim().length() == 0) {
            throw new ParseException("Invalid length value: the value is empty.\n"
                    + "A length is a number with an optional unit (px, pt, pc, mm, cm, in, em, ex or %), "
                    + "e.g. 10, 2.5cm or 50%.", 0);
        }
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
        if (value == null) {
            value = "";
        }
        parse(new PointsParser(), value, "Invalid points value \"" + value + "\".\n"
                + "Points are pairs of x,y coordinates separated by spaces or commas, "
                + "e.g. 10,10 20,30 5,40.");
    }

    /**
     * Validate path data, for example <code>M 10 10 L 20 30 Z</code>
     * @param value the value to check
     * @throws ParseException if the value is not valid path data
     */
    public static void validatePathData(String value) throws ParseException {
        if (value == null) {
            value = "";
        }
        String message = "Invalid path data \"" + value + "\".\n"
                + "Path data is a list of commands (M, L, H, V, C, S, Q, T, A, Z) with their coordinates, "
                + "starting with a moveto, e.g. M 10 10 L 20 30 Z.";
        parse(new PathParser(), value, message);

        // the path data must begin with a moveto
        String str = value.trim();
        if (str.length() > 0 && str.charAt(0) != 'M' && str.charAt(0) != 'm') {
            throw new ParseException(message + "\n(the path data does not begin with a moveto)",
                    value.indexOf(str.charAt(0)));
        }
    }

    /**
     * Parse the value with the given Batik parser, its default error handler
     * throws a Batik ParseException which is turned into a java.text.ParseException
     * @param parser the parser
     * @param value the value to parse
     * @param message the message of the exception
     * @throws ParseException if the parser reports an error
     */
    private static void parse(AbstractParser parser, String value, String message)
    throws ParseException {
        try {
            parser.parse(value);
        } catch (org.apache.batik.parser.ParseException ex) {
            String detail = describeError(ex.getMessage());
            if (detail != null && detail.length() > 0) {
                message = message + "\n(" + detail + ")";
            }
            int offset = Math.max(ex.getColumnNumber() - 1, 0);
            ParseException pe = new ParseException(message, offset);
            pe.initCause(ex);
            throw pe;
        }
    }

    /**
     * Returns a readable form of a Batik parser message, which names the
     * offending character by its code, for example "Unexpected character (code: 97)."
     * @param detail the Batik message
     * @return the readable message
     */
    private static String describeError(String detail) {
        if (detail == null) {
            return null;
        }
        Matcher matcher = CHARACTER_CODE.matcher(detail);
        if (matcher.find()) {
            int code;
            try {
                code = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ex) {
                return detail;
            }
            if (code < 0) {
                return "the value ends too early";
            }
            return "unexpected character '" + (char) code + "'";
        }
        return detail;
    }
}
