package CyroLor;

/**
 * Holds the command that a rewrite goes through.
 */
final class QueryHolder {
    /**
     * Set once, when the holder is made.
     */
    private final RowSource command;

    QueryHolder(RowSource command) {
        this.command = command;
    }

    RowSource getCommand() {
        return command;
    }
}
