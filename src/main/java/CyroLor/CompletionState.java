package CyroLor;

/**
 * How much of a query the server answers: None before the optimizer has decided, Partial when the
 * driver must run the query again over the rows, Complete when the rows are the answer.
 */
enum CompletionState {
    /**
     * Partial means the rows are only a superset, and the driver must filter them again itself.
     */
    None, Partial, Complete
}
