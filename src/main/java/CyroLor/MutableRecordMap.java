package CyroLor;

/**
 * A record of a request's own settings. In session mode a name that it does not hold is read
 * from the connection's settings, so the request sees Timeout and the like beside the session
 * values put in it.
 */
public class MutableRecordMap extends RecordMap {
    private final ConnectionSettings2 connection;
    private boolean sessionMode;

    public MutableRecordMap(ConnectionSettings2 connection) {
        this.connection = connection;
    }

    public void setSessionMode(boolean sessionMode) {
        this.sessionMode = sessionMode;
    }

    @Override
    public String get(String name, int index) {
        // Only index 0 of a name with no values here falls back; any value held here hides the
        // connection's.
        if (sessionMode && connection != null && index == 0 && count(name) == 0) {
            return connection.get(name);
        }
        return super.get(name, index);
    }
}
