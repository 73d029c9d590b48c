package CyroLor;

import java.math.BigDecimal;

/**
 * Converts the values of the engine to text and numbers for the functions.
 */
final class ValueConverter {
    static String toText(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // A char array gives its characters, not the array's identity text.
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        // Plain notation, as the number was written, and not 1E+3.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    String asString(Object value, String defaultValue) {
        return toText(value, defaultValue);
    }

    int asInt(Object value, int defaultValue) throws SfException {
        // The fraction is cut toward zero: 2.9 gives 2 and -2.9 gives -2. Values past the int
        // range clamp to its limits.
        return value == null ? defaultValue : (int) NumericConverter.toDouble(value, defaultValue);
    }

    // Numbers by value, dates by time, and text without regard to case, as SOQL compares it.
    static int compare(Object a, Object b) throws SfException {
        // If either side is a number, both are compared as doubles, each converted with 0 as its
        // default.
        if (a instanceof Number || b instanceof Number) {
            return Double.compare(NumericConverter.toDouble(a, 0), NumericConverter.toDouble(b, 0));
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        // Mixed and other types fall back to text, with null counting as empty text.
        return toText(a, "").compareToIgnoreCase(toText(b, ""));
    }
}
