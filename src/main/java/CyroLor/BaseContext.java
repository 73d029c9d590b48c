package CyroLor;

import java.util.Hashtable;

/**
 * Named objects that the parts of one request share, such as "connection" (the ServiceContext)
 * and "query" (the statement being run). Names ignore case.
 */
public class BaseContext {
    /**
     * Hashtable takes no null value, which is why setAttribute removes the name for one.
     */
    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    private final RequestOptions options;

    public BaseContext() {
        this(new RequestOptions(null, new RecordMap()));
    }

    public BaseContext(RequestOptions options) {
        this.options = options;
        // Without a connection the "connection" name stays unset.
        if (options.getConnection() != null) {
            setAttribute("connection", options.getConnection());
        }
    }

    protected RequestOptions getOptions() {
        return options;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        // Names are kept lower-cased, so "Connection" and "connection" find the same object.
        return (T) attributes.get(name.toLowerCase());
    }

    // The objects of the request that this one serves, such as the query it reads for.
    void inherit(BaseContext parent) {
        for (java.util.Map.Entry<String, Object> entry : parent.attributes.entrySet()) {
            // Names already set here win; the parent's objects fill only the rest.
            attributes.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    // A null value removes the name.
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name.toLowerCase());
        } else {
            attributes.put(name.toLowerCase(), value);
        }
    }
}
