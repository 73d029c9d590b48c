/*
 * Holds the value bound to one marker until clear unsets it. Evaluating a marker that has no value
 * fails with SQLSTATE 07001 instead of reading null.
 */
package CyroLor;

/**
 * A parameter marker (?) of the statement; a PreparedStatement sets its value before each run.
 */
final class Binding extends SqlExpression implements UnsupportedEntry {
    private final int index;
    private Object value;
    private boolean bound;

    Binding(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    void setValue(Object value) {
        // The bound flag is kept apart from value, so binding null is allowed and evaluates to SQL
        // NULL.
        this.value = value;
        this.bound = true;
    }

    void clear() {
        value = null;
        bound = false;
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        if (!bound) {
            throw new SfException(Messages.format("No value was given for parameter {0}.", index), "07001", 0);
        }
        return value;
    }

    @Override
    public String toString() {
        return "?";
    }
}
