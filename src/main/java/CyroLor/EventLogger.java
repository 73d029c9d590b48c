package CyroLor;

/**
 * Where the CMS code logs: a line is logged when the logger is enabled and its level is at least
 * the line's (1 information, 2 detail, 3 the message's encoding).
 */
interface EventLogger {
    int getLevel();

    boolean isEnabled();

    void log(int level, String message, String type);
}
