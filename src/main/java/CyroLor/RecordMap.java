package CyroLor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A record of named values, as the operations and the scripts pass them: a name may hold several
 * values (one per row of an input, or one per error of a result). Names ignore case and keep the
 * order they were first given in.
 */
public class RecordMap {
    /**
     * Both maps are keyed by the lower-case name; names keeps the spelling first given.
     */
    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    // The first value, or null.
    public String get(String name) {
        return get(name, 0);
    }

    public String get(String name, int index) {
        List<String> list = values.get(name.toLowerCase());
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public int count(String name) {
        List<String> list = values.get(name.toLowerCase());
        return list == null ? 0 : list.size();
    }

    // The value replaces all that the name held.
    public void put(String name, String value) {
        // remove then add moves the name to the end of the order and takes this spelling.
        remove(name);
        add(name, value);
    }

    public void add(String name, String value) {
        String key = name.toLowerCase();
        // putIfAbsent keeps the first spelling, so names() shows it when later adds use other
        // cases.
        names.putIfAbsent(key, name);
        values.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
    }

    public void remove(String name) {
        names.remove(name.toLowerCase());
        values.remove(name.toLowerCase());
    }

    public boolean isEmpty() {
        // names and values always hold the same keys, so either tells emptiness.
        return names.isEmpty();
    }

    public String[] names() {
        return names.values().toArray(new String[0]);
    }

    // The names that match a pattern where * stands for any text, such as new:*.
    public String[] names(String glob) {
        // Quoting the whole glob and reopening the quote at each * keeps other regex characters
        // literal: new:* becomes \Qnew:\E.*\Q\E.
        Pattern pattern = Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        List<String> matched = new ArrayList<String>();
        for (String name : names.values()) {
            if (pattern.matcher(name).matches()) {
                matched.add(name);
            }
        }
        return matched.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return values.toString();
    }

    // Sets the value at a 0-based index; the values before it that are missing become empty.
    public void setIndexedValue(String name, String value, int index) {
        String key = name.toLowerCase();
        names.putIfAbsent(key, name);
        List<String> list = values.computeIfAbsent(key, k -> new ArrayList<String>());
        // Index 2 on an empty list gives "", "", value.
        while (list.size() <= index) {
            list.add("");
        }
        list.set(index, value);
    }
}
