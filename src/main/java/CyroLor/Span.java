package CyroLor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A timed piece of work with tags; closing it logs its name, time and tags at FINE.
 */
final class Span implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger("CyroLor.trace");

    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<String, String>();
    private long start;

    Span(String name) {
        this.name = name;
    }

    /**
     * Without start, start stays 0 and close logs the raw nanoTime as the time taken.
     */
    void start() {
        start = System.nanoTime();
    }

    void setTag(String key, String value) {
        // A key set again keeps its first place in the log and takes the new value.
        tags.put(key, value);
    }

    @Override
    public void close() {
        // The division truncates: 2,999,999 ns logs as 2 ms.
        LOG.log(Level.FINE, "{0} took {1} ms {2}", new Object[] {name, (System.nanoTime() - start) / 1000000, tags});
    }
}
