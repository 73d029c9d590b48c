package CyroLor;

/**
 * A parsed SQL statement.
 */
public abstract class SqlCommand implements Cloneable {
    private ParentStatement parent;

    protected SqlCommand(ParentStatement parent) {
        this.parent = parent;
    }

    ParentStatement getParent() {
        return parent;
    }

    public abstract void accept(StatementVisitor visitor) throws Exception;

    @Override
    public abstract Object clone();

    // A command over one table read as it is: no join, nested or derived table, no set operation.
    boolean isFlat() {
        // False here; only a subclass that overrides this counts as flat.
        return false;
    }

    protected void copyFrom(SqlCommand other) {
        // Only the parent is copied; each subclass copies its own fields after calling this.
        parent = other.parent;
    }
}
