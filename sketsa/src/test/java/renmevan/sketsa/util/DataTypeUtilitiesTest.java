/*
 * Checks that DataTypeUtilities accepts a well-formed length, point list and path data, and
 * refuses malformed ones with a ParseException whose message starts with Invalid. Any other
 * exception type is not caught and fails the test.
 */
package renmevan.sketsa.util;

import static org.junit.Assert.*;

import java.text.ParseException;
import org.junit.Test;

public class DataTypeUtilitiesTest {

    interface Validator {
        void validate(String value) throws ParseException;
    }

    /**
     * Each value is tried on its own, so a wrongly accepted value is named in the failure.
     */
    private static void refuse(Validator validator, String... values) {
        for (String value : values) {
            try {
                validator.validate(value);
                fail("accepted " + value);
            } catch (ParseException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().startsWith("Invalid"));
            }
        }
    }

    /** Rule: a bad length, points list or path data is refused with a ParseException, good ones pass. */
    @Test
    public void validatorsRefuseBadValues() throws Exception {
        DataTypeUtilities.validateLength("2.5cm");
        DataTypeUtilities.validatePointList("10,10 20,30");
        DataTypeUtilities.validatePathData("M 10 10 L 20 30 Z");
        // Refused: letters, an empty string and a space before the unit; a point missing its y and
        // a non-numeric pair; a moveto with one number, data that does not begin with a moveto,
        // and an unknown command X.
        refuse(DataTypeUtilities::validateLength, "abc", "", "10 px");
        refuse(DataTypeUtilities::validatePointList, "10,10 20", "a,b");
        refuse(DataTypeUtilities::validatePathData, "M 10", "L 10 10", "M 0 0 X 1");
    }
}
