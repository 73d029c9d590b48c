package CyroLor;

import java.util.Hashtable;

/**
 * The Bulk jobs that a connection keeps open for reuse, by the key of JobKeyBuilder.
 */
final class JobCache {
    /**
     * Hashtable's calls are synchronized, and it takes neither a null key nor a null job id.
     */
    private final Hashtable<String, String> jobs = new Hashtable<String, String>();

    // The job's id, or null.
    String find(String key) {
        return jobs.get(key);
    }

    void put(String key, String jobId) {
        jobs.put(key, jobId);
    }

    void remove(String key) {
        jobs.remove(key);
    }
}
