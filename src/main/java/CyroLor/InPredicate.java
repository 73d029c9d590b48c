package CyroLor;

/**
 * operand [NOT] IN (values) or operand [NOT] IN (sub-query). Unknown when the operand is null, or
 * when no value matches and one of them is null. It is a comparison of the operand with each value:
 * its operator is = for IN and <> for NOT IN.
 */
class InPredicate extends ComparisonPredicate {
    private ExpressionList values;
    private InSubQuery subQuery;
    private final boolean negated;

    InPredicate(SqlExpression operand, ExpressionList values, InSubQuery subQuery, boolean negated) {
        // The right operand is null, because the values are compared in evaluate, not through the
        // superclass.
        super(negated ? ComparisonOperator.NOT_EQUAL : ComparisonOperator.EQUAL, operand, null);
        this.values = values;
        this.subQuery = subQuery;
        this.negated = negated;
    }

    InSubQuery getSubQuery() {
        return subQuery;
    }

    // The values written in the statement (an ObjectArrayList), or the sub-query's rows of this
    // run (a VectorList); null before the sub-query has run.
    ExpressionList getValueList() {
        return values;
    }

    // The sub-query's rows of this run; the sub-query stays for the next run.
    void setValues(ExpressionList values) {
        this.values = values;
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        super.visitChildren(visitor);
        // Visits the operand, then the sub-query, then the values.
        if (subQuery != null) {
            subQuery.visit(visitor);
        }
        if (values != null) {
            values.visit(visitor);
        }
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        // With no values yet, the sub-query evaluates the predicate itself.
        if (values == null) {
            return subQuery.evaluate(context);
        }
        Object value = getLeft().evaluate(context);
        // A null operand is unknown, even for an empty list.
        if (value == null) {
            return null;
        }
        boolean unknown = false;
        // Values after a match are not evaluated. 1 IN (2, NULL) is null, 1 IN (NULL, 1) is true,
        // 1 NOT IN (1, NULL) is false, and 1 NOT IN (2) is true.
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
        return getLeft() + (negated ? " NOT IN " : " IN ") + (subQuery != null ? subQuery.toString() : "(" + values + ")");
    }
}
