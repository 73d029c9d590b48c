package CyroLor;

/**
 * The categories of the lines that operations write to the connection's log.
 */
final class LogCategory {
    static final String GENERAL = "General";
    static final String CONTENT = "Content";

    private LogCategory() {
    }
}
