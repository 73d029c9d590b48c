/*
 * Evaluates the left side first and the right side only when the left does not already decide the
 * result, so a right side that would fail is never run once the left settles it; visitChildren
 * lets a visitor swap either side for a new node.
 */
package CyroLor;

/**
 * Two conditions joined by AND or OR, with SQL's three-valued logic.
 */
final class BinaryCondition extends Condition {
    private Condition left;
    private final LogicalOperator operator;
    private Condition right;

    BinaryCondition(Condition left, LogicalOperator operator, Condition right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    Condition getLeft() {
        return left;
    }

    LogicalOperator getOperator() {
        return operator;
    }

    Condition getRight() {
        return right;
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        // The visitor may hand back a different node, so each side is reassigned; the cast
        // requires that node to be a Condition.
        left = (Condition) left.visit(visitor);
        right = (Condition) right.visit(visitor);
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        Object a = left.evaluate(context);
        // The side that decides the result alone makes the other side needless.
        Boolean decisive = operator == LogicalOperator.And ? Boolean.FALSE : Boolean.TRUE;
        if (decisive.equals(a)) {
            return decisive;
        }
        Object b = right.evaluate(context);
        if (decisive.equals(b)) {
            return decisive;
        }
        // Neither side decided the result: AND of TRUE and null gives null, AND of TRUE and TRUE
        // gives TRUE, and OR of FALSE and FALSE gives FALSE.
        return a == null || b == null ? null : Boolean.valueOf(!decisive);
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator.name().toUpperCase() + " " + right + ")";
    }
}
