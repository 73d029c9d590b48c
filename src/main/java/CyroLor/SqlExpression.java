package CyroLor;

/**
 * An SQL expression. Conditions are expressions too, so they can stand in the select list.
 */
public abstract class SqlExpression implements SelectItem, Predicate, Cloneable {
    private String alias;

    public abstract Object evaluate(EvaluationContext context) throws Exception;

    // The children are visited in place; then the visitor may replace this node.
    public SqlExpression visit(Visitor visitor) throws Exception {
        // The children go first, so the visitor sees this node with its children already visited.
        visitChildren(visitor);
        return visitor.visit(this);
    }

    // A leaf has no children.
    protected void visitChildren(Visitor visitor) throws Exception {
    }

    // The text of the expression, which also names an unaliased select item.
    @Override
    public String getName() {
        // The name follows toString, so a change to toString renames unaliased select items.
        return toString();
    }

    @Override
    public String getTableName() {
        return null;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone is shallow: the alias is copied, but child nodes held in fields stay
            // shared unless a subclass copies them.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
