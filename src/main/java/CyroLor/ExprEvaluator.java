package CyroLor;

import java.sql.Types;

/**
 * Finds the type of an expression of a query from the fields of the query's table.
 */
final class ExprEvaluator {
    private final ServiceContext settings;
    private final ObjectDescription query;
    private final ExprContext scope;
    private final boolean strict;

    // strict: an unknown field is an error; otherwise it counts as text.
    ExprEvaluator(ServiceContext settings, ObjectDescription query, ExprContext scope, boolean strict) {
        this.settings = settings;
        this.query = query;
        this.scope = scope;
        this.strict = strict;
    }

    // The java.sql.Types code; Types.OTHER for what has none that SOQL knows.
    int typeOf(SqlExpression e) throws SfException {
        if (e instanceof ColumnField) {
            ColumnSet columns = ConfigParser.loadColumnSet(settings, query.getObjectName());
            // * stands for the row, which the key names.
            Column c = ((ColumnField) e).isAllColumns() ? columns.getKey() : columns.getColumn(e.getName());
            if (c == null && strict) {
                throw new SfException(Messages.format("Unknown column '{0}'.", e.getName()), "42S22", 0);
            }
            return c == null ? Types.VARCHAR : c.getType();
        }
        if (e instanceof Literal) {
            Object value = ((Literal) e).evaluate(null);
            return value == null ? Types.NULL : ResultColumn.typeOf(value);
        }
        if (e instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) e;
            switch (scope.evaluate(call, true).getFunctionName()) {
                case "COUNT":
                case "COUNT_DISTINCT": return Types.BIGINT;
                case "SUM":
                case "AVG": return Types.DOUBLE;
                case "MIN":
                case "MAX": return typeOf(call.getArguments().get(0));
                default: break;
            }
            SqlFunction function = SqlFunction.forName(call.getName());
            return function == null ? Types.OTHER : function.getType();
        }
        return Types.OTHER;
    }
}
