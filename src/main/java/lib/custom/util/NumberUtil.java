/*
 * Turns strings into numbers without throwing: onlyNumber keeps only the digits and at most one
 * dot, and each parse method returns the parsed value, or the given default when parsing throws.
 */
package lib.custom.util;

public class NumberUtil {
    public static String onlyNumber(String value, boolean noDot) {
        StringBuilder sb = new StringBuilder();
        // Works on default-charset bytes; bytes of non-ASCII characters are negative in Java, so
        // they fall outside the digit range. Example: "a1.2.3" with noDot false gives "1.23".
        for (byte b : value.getBytes()) {
            if (b >= "0".codePointAt(0) && b < ":".codePointAt(0))
                sb.append((char) b);
            else if (!noDot && b == ".".codePointAt(0)) {
                sb.append((char) b);
                // Setting noDot after the first dot keeps every later dot out.
                noDot = true;
            }
        }
        return new String(sb);
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            // The default is replaced only when parsing succeeds; null or malformed input throws,
            // the exception is swallowed, and the default comes back as passed.
            defaultValue = Long.parseLong(value);
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(value);
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static double parseDouble(String value, double defaultValue) {
        try {
            defaultValue = Double.parseDouble(value);
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static float parseFloat(String value, float defaultValue) {
        try {
            defaultValue = Float.parseFloat(value);
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static short parseShort(String value, short defaultValue) {
        try {
            defaultValue = Short.parseShort(value);
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static byte parseByte(String value, byte defaultValue) {
        try {
            defaultValue = Byte.parseByte(value);
        } catch (Exception ex) {
        }
        return defaultValue;
    }
}
