package CyroLor;

/**
 * Runs a query for a pass that needs its rows, such as the sub-query of an IN criterion.
 */
interface QueryContext {
    /**
     * Any failure reaches the caller as the thrown exception.
     */
    ResultTable runQuery(ObjectDescription query) throws Exception;
}
