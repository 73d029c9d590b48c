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

    // Members for the SOQL push-down.

    // A flag written as true or false, in any case; defaultValue when it is empty.
    static boolean toBoolean(String value, boolean defaultValue) {
        return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    static boolean containsName(java.util.Collection<String> names, String name, boolean ignoreCase) {
        for (String n : names) {
            if (ignoreCase ? n.equalsIgnoreCase(name) : n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    static <T> void sort(java.util.List<T> list, java.util.Comparator<? super T> comparator) {
        list.sort(comparator);
    }

    // The key of a part of a name: the part, or the whole name when the part is empty.
    static String buildKey(String part, String name) {
        return isEmpty(part) ? name : part;
    }

    static boolean matchesAny(String[] names, String name) {
        return containsName(java.util.Arrays.asList(names), name, true);
    }

    static String[] split(String value, String separator) {
        return value.split(java.util.regex.Pattern.quote(separator), -1);
    }
}
