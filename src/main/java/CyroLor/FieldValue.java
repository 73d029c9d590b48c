package CyroLor;

/**
 * The constant that a query compares a field with, as ConfigParser.findField finds it.
 */
public class FieldValue {
    private final Value value;

    public FieldValue(String text) {
        this.value = new Value(text);
    }

    public Value value() {
        return value;
    }

    public static class Value {
        private final String text;

        Value(String text) {
            this.text = text;
        }

        public boolean booleanValue(boolean defaultValue) {
            return SettingsUtil.toBoolean(text, defaultValue);
        }
    }
}
