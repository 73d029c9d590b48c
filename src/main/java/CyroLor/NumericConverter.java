package CyroLor;

/**
 * Reads a number from any value of the engine: a number, a boolean or text.
 */
final class NumericConverter {
    static double toDouble(Object value, double defaultValue) throws SfException {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            // true is 1 and false is 0.
            return ((Boolean) value) ? 1 : 0;
        }
        // Empty text fails like any other that is not a number.
        String text = ValueConverter.toText(value, "").trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new SfException(Messages.format("The value '{0}' is not a number.", text), "22018", 0);
        }
    }
}
