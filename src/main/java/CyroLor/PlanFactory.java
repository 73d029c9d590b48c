package CyroLor;

/**
 * Makes a plan for the rows of a table: the table, the columns that the plan takes in order, and
 * the ExpressionBuilder flags that order them.
 */
abstract class PlanFactory {
    protected String table;
    protected String[] columns;
    protected int flags;

    /**
     * Sets all three and returns this, so the call can chain into createPlan.
     */
    PlanFactory of(String table, String[] columns, int flags) {
        this.table = table;
        this.columns = columns;
        this.flags = flags;
        return this;
    }

    public abstract Plan createPlan() throws Exception;
}
