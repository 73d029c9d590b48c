package CyroLor;

/**
 * What the optimizer decided for a query: how complete the server's answer is, which parts of
 * the query go to the server, and what stays with the driver.
 */
interface ExecutionResult {
    CompletionState getState();

    // GROUP BY, HAVING and the aggregates can go to the server.
    boolean isAggregated();

    // ORDER BY can go to the server.
    boolean isSorted();

    // LIMIT and OFFSET can go to the server.
    boolean isLimited();

    // A predicate, or an IN list, that the driver evaluates.
    boolean isLocal(Object node);
}
