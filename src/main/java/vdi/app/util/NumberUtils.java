package vdi.app.util;

/**
 * Checks the number strings that the calculators keep as text.
 */
public class NumberUtils {

    /**
     * True for a plain decimal number such as "2", "0.25", "-1.5" or ".5"; false for null, "" and
     * anything else, exponents and hex included.
     */
    public static boolean isNumber(String value) {
        return value != null && value.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /**
     * True for a number too large to hold as a double, such as "1" followed by 400 zeros; false for
     * null and for anything that is not a number.
     */
    public static boolean tooBig(String value) {
        return isNumber(value) && Double.isInfinite(Double.parseDouble(value));
    }
}
