package CyroLor;

/**
 * The key under which the connection keeps an open Bulk job for reuse: the job's operation,
 * object, external id field, concurrency mode and content type.
 */
final class JobKeyBuilder {
    private JobKeyBuilder() {
    }

    static String build(String operation, String object, String externalIdField, String concurrencyMode, String contentType) {
        // The key is lowercased, so keys that differ only in case share a job. A null part joins
        // as "null".
        return String.join("|", operation, object, externalIdField, concurrencyMode, contentType).toLowerCase();
    }
}
