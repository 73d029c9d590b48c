package CyroLor;

/**
 * left UNION [ALL] right. Without ALL the rows that repeat are given once.
 */
public class SetOperation extends ObjectDescription {
    private ObjectDescription left;
    private ObjectDescription right;
    private boolean all;

    /**
     * Leaves left and right null until copyFrom fills them, as clone does.
     */
    public SetOperation(ParentStatement parent) {
        super(parent);
    }

    SetOperation(ObjectDescription left, ObjectDescription right, boolean all) {
        super(null);
        this.left = left;
        this.right = right;
        this.all = all;
    }

    ObjectDescription getLeft() {
        return left;
    }

    ObjectDescription getRight() {
        return right;
    }

    boolean isAll() {
        return all;
    }

    // The columns are those of the first query.
    @Override
    ItemList<SelectItem> getSelectList() {
        return left.getSelectList();
    }

    // The rows are grouped, if at all, in the queries of the operation.
    @Override
    ExpressionList getGroupBy() {
        return new ExpressionList();
    }

    @Override
    public void visit(Visitor visitor) throws Exception {
        left.visit(visitor);
        right.visit(visitor);
        // Both queries are visited first, then the operation itself.
        super.visit(visitor);
    }

    @Override
    public Object clone() {
        // copyFrom clones both queries, so the copy shares no query with this operation.
        SetOperation operation = new SetOperation(null);
        operation.copyFrom(this);
        return operation;
    }

    @Override
    protected void copyFrom(RowSource other) {
        super.copyFrom(other);
        SetOperation operation = (SetOperation) other;
        left = (ObjectDescription) operation.left.clone();
        right = (ObjectDescription) operation.right.clone();
        all = operation.all;
    }

    @Override
    public String toString() {
        // Whatever trailingText adds comes after the second query.
        return left + (all ? " UNION ALL " : " UNION ") + right + trailingText();
    }
}
