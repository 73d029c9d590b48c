package CyroLor;

/**
 * Static helpers for settings and names.
 */
class SettingsUtil {
    // A process-wide switch, given as a Java system property.
    static String getSetting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    static boolean isNameMatch(String name, String key) {
        return name.equalsIgnoreCase(key);
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
