package CyroLor;

import java.util.Hashtable;

/**
 * Builds the settings of a new connection. A host program may hold named providers whose settings
 * replace the caller's; the JDBC driver registers none, so every URL is read from its properties.
 */
class ProviderRegistry {
    private static final ProviderRegistry instance = new ProviderRegistry();

    static ProviderRegistry getInstance() {
        return instance;
    }

    Object findProvider(String dataUrl) {
        // No provider is ever found, so the caller's settings are always used.
        return null;
    }

    /**
     * settings holds the merged values with their defaults; supplied only what the caller gave,
     * which the driver's connection does not need apart from them.
     */
    Object create(String hostKind, String configText, Hashtable<String, Object> settings, Hashtable<String, Object> supplied) throws Exception {
        // With UseConnectionPooling a pool of the same connection string lends one it has open.
        if (SettingsUtil.toBoolean(String.valueOf(settings.get("useconnectionpooling")), false)) {
            // A missing key reaches toBoolean as the text "null"; keys are looked up lower-case.
            return ConnectionPool.of(settings).borrow();
        }
        // Without pooling each call makes new settings; supplied is not used.
        return new ConnectionSettings(settings);
    }
}
