package CyroLor;

import java.util.Hashtable;

/**
 * What the provider registry builds for a driver connection.
 */
public class ConnectionSettings extends ServiceContext {
    /**
     * ConnectionPool passes each connection its own copy of the pool's settings.
     */
    public ConnectionSettings(Hashtable<String, Object> settings) {
        super(settings);
    }

    // A connection of a pool goes back to it when it closes; any other has nothing to give back.
    public void release() {
        ConnectionPool.release(this);
    }
}
