package CyroLor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs what a request could not do but went on without, such as a cache it could not open.
 */
public final class ContextLogger {
    private static final Logger LOG = Logger.getLogger("CyroLor");

    public void log(String message, Exception error) {
        // Logged at WARNING with the error's stack trace; a null error logs only the message.
        LOG.log(Level.WARNING, message, error);
    }
}
