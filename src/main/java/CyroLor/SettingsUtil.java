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
        // '&' is replaced first, so the '&' of the entities added later is not escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    // The composed Unicode form, so that a pattern and a text written in different forms match.
    static String normalize(String value) {
        return value == null ? null : java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFC);
    }

    // "true" or "false" in any case; anything else gives the default.
    static boolean toBoolean(String value, boolean defaultValue) {
        // The value is trimmed, so " TRUE " counts as true.
        if (value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(value.trim());
        }
        return defaultValue;
    }

    static int toInt(String value, int defaultValue) {
        try {
            // The value is trimmed: " 42 " gives 42, while "4.5" or "" gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static String toLowerCase(String value) {
        // ROOT keeps the lower-casing independent of the default locale.
        return value == null ? null : value.toLowerCase(java.util.Locale.ROOT);
    }

    // A name as an XML element name: a character that a name cannot hold there becomes _xHHHH_.
    static String toElementName(String name) {
        StringBuilder element = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The first character must be a letter or '_'; after it, digits, '-' and '.' are
            // allowed as well. For example, "1a b" becomes "_x0031_a_x0020_b".
            boolean allowed = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
            element.append(allowed ? String.valueOf(c) : String.format("_x%04X_", (int) c));
        }
        return element.toString();
    }

    static java.util.List<String> toList(String[] values) {
        // The list is backed by the array and has a fixed size, so add and remove fail on it.
        return java.util.Arrays.asList(values);
    }

    static boolean containsIgnoreCase(String[] values, String value, boolean ignoreCase) {
        for (String candidate : values) {
            if (ignoreCase ? candidate.equalsIgnoreCase(value) : candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    // Splits at each occurrence of the separator, which is plain text.
    static String[] split(String value, String separator) {
        // The separator is quoted, so "." or "|" are taken literally, and -1 keeps the trailing
        // empty fields. For example, "a,,b," split at "," gives ["a", "", "b", ""].
        return value == null ? new String[0] : value.split(java.util.regex.Pattern.quote(separator), -1);
    }

    static void check(String value, String message) throws SfException {
        if (isEmpty(value)) {
            throw new SfException("check", message);
        }
    }

    // Adds every value of from to to; a name that to holds already is kept unless overwrite.
    static void copyParams(RecordMap from, RecordMap to, boolean overwrite) {
        for (String name : from.names()) {
            // The name's old values are removed first, so with overwrite the values of from
            // replace them instead of joining them.
            if (overwrite || to.count(name) == 0) {
                to.remove(name);
                for (int i = 0; i < from.count(name); i++) {
                    to.add(name, from.get(name, i));
                }
            }
        }
    }

    // Empty when the error has no message of its own.
    static String getMessage(Exception e) {
        return e == null || e.getMessage() == null ? "" : e.getMessage();
    }

    // Header XML with the session id, XML-escaped, in place of {0}.
    static String buildHeader(String headerXml, String sessionId) {
        // Every "{0}" is replaced; a null session id leaves it empty.
        return headerXml.replace("{0}", sessionId == null ? "" : escapeXml(sessionId));
    }

    // With partial the text need only contain the pattern.
    static boolean matchesIgnoreCase(String text, String pattern, boolean partial) {
        if (text == null || pattern == null) {
            return false;
        }
        // A partial match compares lower-cased text; a null text or pattern never matches.
        return partial ? toLowerCase(text).contains(toLowerCase(pattern)) : text.equalsIgnoreCase(pattern);
    }

    static boolean isSet(String value) {
        return !isEmpty(value);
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

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    // Members for the writes of SalesforceDmlWriter.

    static String intToString(int value) {
        return Integer.toString(value);
    }

    // Members for the procedures with their own code (ConvertLead, the file procedures).

    static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    // Waits on the object's monitor, so that a notify ends the wait early; with interruptible an
    // interrupt fails the wait, otherwise it is kept for the caller.
    static void sleep(Object monitor, int millis, boolean interruptible) throws SfException {
        synchronized (monitor) {
            try {
                // wait gives up the monitor while it waits, so the notifier can take it.
                monitor.wait(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so callers up the stack still see the
                // interrupt.
                Thread.currentThread().interrupt();
                if (interruptible) {
                    throw new SfException("sleep", "The wait was interrupted.");
                }
            }
        }
    }

    // A value between the delimiters of a delimited (CSV) line: quoted, with its quotes doubled,
    // when it holds the delimiter, a quote or a line break, or always when alwaysQuote.
    static String escapeDelimited(String value, String delimiter, boolean alwaysQuote) {
        // For example, a"b becomes "a""b" in quotes. A value with no special character is returned
        // as it is.
        if (alwaysQuote || value.contains(delimiter) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    static String defaultIfNull(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    // Equal, case included; two nulls are equal.
    static boolean areEqual(String a, String b) {
        // Unlike equalsIgnoreCase above, case counts here.
        return java.util.Objects.equals(a, b);
    }

    static String booleanToString(boolean value) {
        return String.valueOf(value);
    }
}
