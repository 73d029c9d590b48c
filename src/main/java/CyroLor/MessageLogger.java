package CyroLor;

/**
 * Where a request writes its log lines: level (higher is more detail), category and message.
 */
public interface MessageLogger {
    /**
     * message may be any object; level and category say how detailed and what it is about.
     */
    void log(int level, String category, Object message);
}
