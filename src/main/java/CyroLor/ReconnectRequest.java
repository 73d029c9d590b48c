package CyroLor;

/**
 * Asks a context to log in again. A forced one drops the session kept on the connection first,
 * as after INVALID_SESSION_ID; otherwise the kept session is used when there is one.
 */
public class ReconnectRequest {
    /**
     * When true, reconnect removes _sessionid before it opens a session.
     */
    private final boolean forced;

    public ReconnectRequest(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }
}
