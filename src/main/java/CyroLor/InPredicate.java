package CyroLor;

/**
 * operand [NOT] IN (values) or operand [NOT] IN (sub-query). Unknown when the operand is null, or
 * when no value matches and one of them is null.
 */
final class InPredicate extends Condition {
    private SqlExpression operand;
    private ExpressionList values;
    private InSubQuery subQuery;
    private final boolean negated;

    InPredicate(SqlExpression operand, ExpressionList values, InSubQuery subQuery, boolean negated) {
        this.operand = operand;
        this.values = values;
        this.subQuery = subQuery;
        this.negated = negated;
    }

    InSubQuery getSubQuery() {
        return subQuery;
    }

    // The sub-query's rows of this run; the sub-query stays for the next run.
    void setValues(ExpressionList values) {
        this.values = values;
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        operand = operand.visit(visitor);
        if (subQuery != null) {
            subQuery.visit(visitor);
        }
        if (values != null) {
            values.visit(visitor);
        }
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        if (values == null) {
            return subQuery.evaluate(context);
        }
        Object value = operand.evaluate(context);
        if (value == null) {
            return null;
        }
        boolean unknown = false;
        for (SqlExpression e : values) {
            Object candidate = e.evaluate(context);
            if (candidate == null) {
                unknown = true;
            } else if (ValueConverter.compare(value, candidate) == 0) {
                return !negated;
            }
        }
        return unknown ? null : Boolean.valueOf(negated);
    }

    @Override
    public String toString() {
        return operand + (negated ? " NOT IN " : " IN ") + (subQuery != null ? subQuery.toString() : "(" + values + ")");
    }
}
