package CyroLor;

import java.util.Hashtable;
import java.util.Map;

/**
 * The settings of one connection. The driver stores names lowercase and the operations ask for
 * them in any case, so every lookup ignores case.
 */
public class ConnectionSettings2 implements VisitorContext {
    /**
     * Keys are always lowercase, since put and remove lower them.
     */
    private final Hashtable<String, Object> settings = new Hashtable<String, Object>();

    public ConnectionSettings2(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Keys that differ only in case overwrite each other, and the map's order decides
            // which one wins. A null value throws NullPointerException from Hashtable.
            put(entry.getKey(), entry.getValue());
        }
    }

    // Null when the setting is absent; a stream value gives its string form.
    public String get(String name) {
        Object value = settings.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = get(name);
        // parseBoolean ignores case, and any other text gives false: "yes" gives false.
        return SettingsUtil.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public void put(String name, Object value) {
        settings.put(name.toLowerCase(), value);
    }

    // Unqualified tables are in the connection's catalog and schema, both named after it.
    @Override
    public String getDefaultCatalog() {
        String name = get("CustomizedDefaultCatalogName");
        // A missing or empty setting falls back to the fixed name, and the schema does the same.
        return SettingsUtil.isEmpty(name) ? "FinancialForce" : name;
    }

    @Override
    public String getDefaultSchema() {
        String name = get("CustomizedDefaultSchemaName");
        return SettingsUtil.isEmpty(name) ? "FinancialForce" : name;
    }

    ExprContext scopeFor(SqlCommand command) {
        return new ExprContext(this, command);
    }

    public void remove(String name) {
        settings.remove(name.toLowerCase());
    }

    // Members for the SOQL push-down.

    public int getIntProperty(String name, int defaultValue) {
        String value = get(name);
        // A value that is not a whole number throws NumberFormatException.
        return SettingsUtil.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    // The connection's log: lines of a level up to Verbosity (1 unless set) go to the "CyroLor"
    // logger, with their category.
    public MessageLogger getLogger() {
        // Verbosity is read once here, so a later change does not reach this logger.
        int verbosity = getIntProperty("Verbosity", 1);
        return (level, category, message) -> {
            // At the default of 1, levels 0 and 1 are logged and level 2 is not.
            if (level <= verbosity) {
                java.util.logging.Logger.getLogger("CyroLor").info(category + ": " + message);
            }
        };
    }
}
