/*
 * Negates an inner condition under three-valued logic: evaluate gives null when the inner result
 * is null, and the opposite truth value otherwise.
 */
package CyroLor;

/**
 * NOT condition; NOT of unknown is unknown.
 */
final class NotPredicate extends Condition {
    private Condition inner;

    NotPredicate(Condition inner) {
        this.inner = inner;
    }

    Condition getInner() {
        return inner;
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        // The visitor may return a replacement node, which is stored in place of the inner
        // condition.
        inner = (Condition) inner.visit(visitor);
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        Object value = inner.evaluate(context);
        // Any non-null result other than Boolean.TRUE counts as false here, so it yields TRUE.
        return value == null ? null : Boolean.valueOf(!Boolean.TRUE.equals(value));
    }

    @Override
    public String toString() {
        return "NOT " + inner;
    }
}
