package CyroLor;

import java.util.Hashtable;

/**
 * What the provider registry builds for a driver connection.
 */
public class ConnectionSettings extends ServiceContext {
    public ConnectionSettings(Hashtable<String, Object> settings) {
        super(settings);
    }
}
