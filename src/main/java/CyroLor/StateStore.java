package CyroLor;

import java.util.Hashtable;

/**
 * Values that the operations of one statement keep between calls, by name.
 */
final class StateStore {
    /**
     * A Hashtable takes no null name or value: put with either throws NullPointerException.
     */
    private final Hashtable<String, Object> values = new Hashtable<String, Object>();

    Object get(String name) {
        return values.get(name);
    }

    void put(String name, Object value) {
        values.put(name, value);
    }
}
