package CyroLor;

/**
 * Where a pass stands: the statement it goes through.
 */
final class TraversalState {
    private final Statement statement;

    /**
     * The reference is final, so a pass cannot switch to another statement.
     */
    TraversalState(Statement statement) {
        this.statement = statement;
    }

    Statement getStatement() {
        return statement;
    }
}
