package CyroLor;

/**
 * A database session as ConnectionListenerAdapter uses it: three switches, each change reported
 * through onProperty unless the session is initializing, and SQL string quoting. The setters
 * declare the session's error, SessionException, though a switch never fails here.
 */
class Session {
    /**
     * While this is true, the setters change their value without reporting it through onProperty.
     */
    boolean initializing;

    private final SessionCallback callback;
    /**
     * All three switches start true.
     */
    private boolean loggingEnabled = true;
    private boolean autoCommit = true;
    private boolean autoFlush = true;

    // owner is the object the callback's events are about; the session needs nothing from it.
    Session(SessionCallback callback, Object owner) {
        this.callback = callback;
    }

    void setLoggingEnabled(boolean enabled) throws SessionException {
        loggingEnabled = enabled;
        changed("LoggingEnabled", enabled);
    }

    void setAutoCommit(boolean enabled) throws SessionException {
        autoCommit = enabled;
        changed("AutoCommit", enabled);
    }

    void setAutoFlush(boolean enabled) throws SessionException {
        autoFlush = enabled;
        changed("AutoFlush", enabled);
    }

    /** The expression as an SQL string literal: in single quotes, each quote inside doubled. */
    String quote(String expression) throws SessionException {
        if (expression == null) {
            throw new SessionException(1, "There is no expression to quote.");
        }
        // For example, it's becomes 'it''s'.
        String quoted = "'" + expression.replace("'", "''") + "'";
        // The trace goes out only while LoggingEnabled is on.
        if (loggingEnabled) {
            callback.onTrace("quote", expression, quoted);
        }
        return quoted;
    }

    private void changed(String name, boolean value) {
        if (!initializing) {
            callback.onProperty(name, String.valueOf(value));
        }
    }
}
