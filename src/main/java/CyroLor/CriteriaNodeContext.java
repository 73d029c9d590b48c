package CyroLor;

/**
 * A condition to write as SOQL, negated or not, in its expression context.
 */
final class CriteriaNodeContext {
    private final ExpressionContext expressionContext;
    private final Condition node;
    private final boolean negated;

    /**
     * When negated is set, the node is written as its negation. The writer pushes the negation
     * down to the comparisons.
     */
    CriteriaNodeContext(ExpressionContext expressionContext, Condition node, boolean negated) {
        this.expressionContext = expressionContext;
        this.node = node;
        this.negated = negated;
    }

    ExpressionContext getExpressionContext() {
        return expressionContext;
    }

    Condition getNode() {
        return node;
    }

    boolean isNegated() {
        return negated;
    }
}
