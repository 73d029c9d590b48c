package CyroLor;

/**
 * What a PlanFactory makes: the values that a statement takes for each row.
 */
interface Plan {
    /**
     * Gives the statement's values for one row, in the order of the factory's columns.
     */
    Object[] apply(EvaluationContext row) throws Exception;
}
