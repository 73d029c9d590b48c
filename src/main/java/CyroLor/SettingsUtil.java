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

    static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    // The composed Unicode form, so that a pattern and a text written in different forms match.
    static String normalize(String value) {
        return value == null ? null : java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFC);
    }

    // Empty or absent text gives the default; other text is true only when it says true.
    static boolean toBoolean(String value, boolean defaultValue) {
        return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    static boolean isSet(String value) {
        return !isEmpty(value);
    }
}
