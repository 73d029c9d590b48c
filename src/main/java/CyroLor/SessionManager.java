package CyroLor;

/**
 * When the session of a request began, so that it is renewed once it is older than the
 * connection's SessionTimeout (minutes, 10 when not set).
 */
final class SessionManager {
    /**
     * The clock starts when the manager is made, and it is never reset here.
     */
    private final long started = System.currentTimeMillis();

    // A request without a session manager has not begun its session.
    static boolean isExpired(RequestContext context) {
        SessionManager manager = context.getAttribute("sessionmanager");
        ServiceContext connection = context.getAttribute("connection");
        // SessionTimeout is in minutes; "30" gives 1,800,000 ms. A missing or non-numeric value
        // gives 10 minutes.
        long timeout = SettingsUtil.toInt(connection.get("SessionTimeout"), 10) * 60000L;
        // A request without a manager counts as expired.
        return manager == null || System.currentTimeMillis() - manager.started > timeout;
    }
}
