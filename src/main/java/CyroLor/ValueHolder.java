package CyroLor;

/**
 * A value that a helper hands back through its arguments.
 */
final class ValueHolder {
    private Object value;

    @SuppressWarnings("unchecked")
    <T> T getValue() {
        // Unchecked: a wrong T fails with ClassCastException where the caller assigns the result.
        return (T) value;
    }

    void setValue(Object value) {
        this.value = value;
    }
}
