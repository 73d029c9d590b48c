package CyroLor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * How the records of a long request reach its reader while it runs: kept alive (the request
 * tells the reader now and then that it still works), which names each record gives (filters,
 * * for any text; none for all), and the values that every record carries besides its own.
 */
final class RequestSession {
    // The value a request sets to tell its reader that it still works; it is no value of a row.
    static final String KEEP_ALIVE = "_refreshTimeOutIterator";

    private boolean keepAlive;
    /**
     * Added only to records that already hold something, and only under names that pass the
     * filters.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Pattern> filters = new ArrayList<Pattern>();

    void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    // Keyed by the lower-case name.
    Map<String, String> getAttributes() {
        return attributes;
    }

    void addFilter(String glob) throws SfException {
        if (SettingsUtil.isEmpty(glob)) {
            throw new SfException(Messages.get("An output filter needs a name or a pattern such as *."), "HY024", 0);
        }
        // The same glob-to-regex as RecordMap.names: * becomes .*, and all else is literal.
        Pattern filter = Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        for (Pattern given : filters) {
            // A glob given twice is kept once. Patterns are compared by their text.
            if (given.pattern().equals(filter.pattern())) {
                return;
            }
        }
        filters.add(filter);
    }

    /**
     * The record as the reader gets it: the names that pass the filters and the session's values;
     * while kept alive, the keep-alive notice is taken out. Null when nothing is left to give.
     */
    RecordMap apply(RecordMap record) {
        RecordMap given = new RecordMap();
        for (String name : record.names()) {
            // The keep-alive name is dropped only while keepAlive is set. Otherwise it passes like
            // any name.
            if ((keepAlive && name.equalsIgnoreCase(KEEP_ALIVE)) || !passes(name)) {
                continue;
            }
            for (int i = 0; i < record.count(name); i++) {
                given.add(name, record.get(name, i));
            }
        }
        // Tested before the session's values are added, so they never make a record on their own.
        if (given.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // A record's own value wins over the session's. Session values must pass the filters
            // too.
            if (given.count(attribute.getKey()) == 0 && passes(attribute.getKey())) {
                given.put(attribute.getKey(), attribute.getValue());
            }
        }
        return given;
    }

    private boolean passes(String name) {
        // With no filters, every name passes.
        if (filters.isEmpty()) {
            return true;
        }
        for (Pattern filter : filters) {
            if (filter.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
}
