package CyroLor;

/**
 * The sub-query of IN (SELECT ...). SubQueryCriteriaNode runs it and puts its values in the IN
 * list each time the statement runs.
 */
final class InSubQuery extends SqlExpression implements UnsupportedEntry {
    private final ObjectDescription query;

    InSubQuery(ObjectDescription query) {
        this.query = query;
    }

    ObjectDescription getQuery() {
        return query;
    }

    // The name of the one column that the sub-query selects: its alias, or its text.
    String getColumnName() {
        // Only the first select item names the column, and the cast fails for an item that is not
        // an SqlExpression.
        SqlExpression item = (SqlExpression) query.getSelectList().get(0);
        return item.hasAlias() ? item.getAlias() : item.getName();
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        // The visitor walks the sub-query's own tree as a child of this expression.
        query.visit(visitor);
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        // It is never evaluated on its own; 0A000 is the SQLSTATE class for a feature that is not
        // supported.
        throw new SfException(Messages.get("A sub-query is only supported in the IN criteria of a WHERE clause."), "0A000", 0);
    }

    @Override
    public String toString() {
        return "(" + query + ")";
    }
}
