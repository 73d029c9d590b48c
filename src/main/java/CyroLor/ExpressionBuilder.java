package CyroLor;

import java.util.Vector;

/**
 * The expressions that read a table's columns from a row, one for each column in order.
 */
final class ExpressionBuilder {
    // The first column, the key, once more at the end: the order of UPDATE ... SET ... WHERE key = ?.
    static final int WHERE_KEY = 1;

    private ExpressionBuilder() {
    }

    static Vector<SqlExpression> build(String table, String[] columns, int flags) {
        Vector<SqlExpression> expressions = new Vector<SqlExpression>();
        for (String column : columns) {
            expressions.add(new ColumnField(table, column));
        }
        if ((flags & WHERE_KEY) != 0 && !expressions.isEmpty()) {
            expressions.add(expressions.get(0));
        }
        return expressions;
    }
}
