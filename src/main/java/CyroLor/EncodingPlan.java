package CyroLor;

import java.util.Vector;

/**
 * The values that the cache database stores for a row of a table: each expression's value, encoded
 * by the first column type that takes it.
 */
final class EncodingPlan implements Plan {
    private final String table;
    private final ColumnType[] columnTypes;
    private final Vector<SqlExpression> expressions;

    EncodingPlan(String table, ColumnType[] columnTypes, Vector<SqlExpression> expressions) {
        this.table = table;
        this.columnTypes = columnTypes;
        this.expressions = expressions;
    }

    @Override
    public Object[] apply(EvaluationContext row) throws Exception {
        // There is one value per expression, in the same order.
        Object[] values = new Object[expressions.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = encode(expressions.get(i).evaluate(row));
        }
        return values;
    }

    private String encode(Object value) throws SfException {
        // A null is stored as null without asking any column type.
        if (value == null) {
            return null;
        }
        // The first type that accepts the value wins, so a broad type listed early shadows the
        // types after it.
        for (ColumnType type : columnTypes) {
            if (type.accepts(value)) {
                return type.encode(value);
            }
        }
        // The error names the Java class of the value and the table.
        throw new SfException(Messages.format("The cache database keeps no value of type {0} of the table {1}.", value.getClass().getSimpleName(), table), "HY004", 0);
    }
}
