package CyroLor;

/**
 * Reads numbers given as script text.
 */
final class NumberParser {
    private NumberParser() {
    }

    // On success the number is in result[0].
    static boolean tryParse(String text, double[] result) {
        // result is left untouched on failure and must have at least one slot.
        if (text == null) {
            return false;
        }
        try {
            // Trimmed so " 12 " parses; parseDouble also takes "NaN" and "Infinity".
            result[0] = Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Always throws: callers use it as a statement after a failed tryParse.
    static void reportInvalid(String function, String text) throws SfException {
        throw FunctionErrors.createError(function, "{0}: the value '{1}' is not a number.", new Object[] {function, text});
    }
}
