package CyroLor;

/**
 * Receives log events from stream processing.
 */
public interface StreamEventListener
{
    /**
     * Receives a log line at the given level.
     */
    void logMessage(int level, String message, String sop);
    /** Logs a binary fragment. */
    void logBinary(byte[] fragment, String label, String level, String sop, boolean b);
    /** Logs part of a binary fragment. */
    void logBinaryWithRange(byte[] fragment, String label, String level, String sop, int offset, int length);
}
