/*
 * Sets the query context, then walks the WHERE clause with this visitor; for each IN criterion
 * with a sub-query, the expression visit runs that sub-query through the context and makes its one
 * column a list of literals. The stored context is the state the two visits share, so the
 * expression visit must only run inside visit(query, ...). Failures go into the caller's error
 * list instead of out of the call.
 */
package CyroLor;

import java.util.List;

/**
 * Runs the sub-query of each IN criterion of a WHERE clause once and puts its values in the IN
 * list, so that the criterion can be sent on or evaluated like any IN list.
 */
final class SubQueryVisitor implements Visitor {
    private final CriteriaType type;
    private final List<Exception> errors;
    /**
     * Set at the start of each walk; the expression visit reads it, so it is null until
     * visit(query, ...) has run.
     */
    private QueryContext context;

    SubQueryVisitor(CriteriaType type, SchemaContext schema, List<Exception> errors) {
        this.type = type;
        this.errors = errors;
    }

    void visit(ObjectDescription query, QueryContext context, Statement statement) {
        this.context = context;
        try {
            if (query.getWhere() != null) {
                query.getWhere().visit(this);
            }
        } catch (Exception e) {
            // The first failure, such as the one-column check, ends the walk and is added to the
            // caller's list, not rethrown.
            errors.add(e);
        }
    }

    @Override
    public SqlExpression visit(SqlExpression expression) throws Exception {
        if (expression instanceof InPredicate && ((InPredicate) expression).getSubQuery() != null) {
            InPredicate in = (InPredicate) expression;
            ResultTable rows = context.runQuery(in.getSubQuery().getQuery());
            // A sub-query of two columns fails with SQL state 21000; one that returns no rows
            // leaves an empty IN list.
            if (rows.getColumns().length != 1) {
                throw new SfException(Messages.get("The sub-query of an IN criterion must select one column."), "21000", 0);
            }
            ExpressionList values = new VectorList();
            for (Object[] row : rows.getRows()) {
                values.add(toLiteral(row[0]));
            }
            in.setValues(values);
        }
        return expression;
    }

    /**
     * Null gives a NULL literal, numbers their text from ValueConverter, Boolean.TRUE a BOOLEAN
     * literal "true", anything else a STRING from toString.
     */
    private static Literal toLiteral(Object value) {
        if (value == null) {
            return new Literal(LiteralType.NULL, "NULL");
        }
        if (value instanceof Number) {
            return new Literal(LiteralType.NUMBER, ValueConverter.toText(value, ""));
        }
        return new Literal(value instanceof Boolean ? LiteralType.BOOLEAN : LiteralType.STRING, value.toString());
    }
}
