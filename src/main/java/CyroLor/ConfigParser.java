package CyroLor;

import java.util.Hashtable;

/**
 * Reads a connection string: Key=Value pairs separated by ';'. A value in single or double quotes
 * may hold ';' and '=', and a doubled quote inside it stands for one quote. Keys keep their case.
 */
final class ConfigParser {
    private ConfigParser() {
    }

    static Hashtable<String, String> parse(String configText) throws Exception {
        Hashtable<String, String> entries = new Hashtable<String, String>();
        int length = configText.length();
        int pos = 0;
        while (pos < length) {
            int equals = configText.indexOf('=', pos);
            int end = configText.indexOf(';', pos);
            if (end < 0) {
                end = length;
            }
            if (equals < 0 || equals > end) {
                // Empty entries, as after a trailing ';', are skipped.
                if (!configText.substring(pos, end).trim().isEmpty()) {
                    throw new SfException("ConfigParser", "The connection string entry '" + configText.substring(pos, end).trim() + "' has no '='.");
                }
                pos = end + 1;
                continue;
            }
            String key = configText.substring(pos, equals).trim();
            pos = equals + 1;
            while (pos < length && configText.charAt(pos) == ' ') {
                pos++;
            }
            if (pos < length && (configText.charAt(pos) == '\'' || configText.charAt(pos) == '"')) {
                char quote = configText.charAt(pos++);
                StringBuilder value = new StringBuilder();
                while (true) {
                    if (pos >= length) {
                        throw new SfException("ConfigParser", "The value of '" + key + "' has no closing quote.");
                    }
                    char c = configText.charAt(pos++);
                    if (c == quote && pos < length && configText.charAt(pos) == quote) {
                        pos++;
                    } else if (c == quote) {
                        break;
                    }
                    value.append(c);
                }
                entries.put(key, value.toString());
                end = configText.indexOf(';', pos);
                pos = end < 0 ? length : end + 1;
            } else {
                entries.put(key, configText.substring(pos, end));
                pos = end + 1;
            }
        }
        return entries;
    }

    // The progress of a streaming cursor: the page just read and the token of the next one.
    static void updateProgress(StatementHandle statement, String token, int pageLength, long startTime) {
        java.util.logging.Logger.getLogger("CyroLor.paging").fine("Read " + pageLength + " rows in "
                + (System.currentTimeMillis() - startTime) + " ms (" + statement + "); next page: " + (token == null ? "none" : token));
    }
}
