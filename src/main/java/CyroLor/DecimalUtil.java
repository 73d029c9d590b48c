package CyroLor;

import java.math.BigDecimal;

/**
 * Exact decimal numbers for the script formatters.
 */
final class DecimalUtil {
    private DecimalUtil() {
    }

    /**
     * Null or unparsable text gives defaultValue. Blanks around the number are ignored, so " 1.50
     * " gives 1.50 with its scale kept.
     */
    static BigDecimal parse(String text, BigDecimal defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // Plain digits, never an exponent: 1E+3 gives 1000.
    static String format(BigDecimal value) {
        return value.toPlainString();
    }
}
