package CyroLor;

/**
 * What the SOQL writer tells the optimizer: a part it could not write, which the driver then
 * evaluates, and whether it may rewrite a condition into an equal SOQL form.
 */
interface OptimizerHook {
    void recordWith(Object predicate, ClausePart part, String reason);

    /**
     * When false, the writer must keep each condition as written.
     */
    boolean isRewritable();
}
