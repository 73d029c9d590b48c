package CyroLor;

/**
 * The categories of the connection's log lines.
 */
final class Log {
    static final String VALUE_FORMAT_FAILED = "ValueFormat";

    /**
     * Holds only constants and is never instantiated.
     */
    private Log() {
    }

    // The Bulk API's jobs and batches.
    static final String BULK = "Bulk";
    /**
     * The category for lines that fit no narrower one.
     */
    static final String GENERAL = "General";
    // Files that operations upload and download.
    static final String CONTENT = "Content";
}
