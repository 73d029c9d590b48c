package CyroLor;

/**
 * A query to push down and the options of the request, such as exceededIdLimitError (set when the
 * server refused the query before, so that aggregates stay with the driver).
 */
final class ExecutionRequest {
    private final ObjectDescription query;
    private final RecordMap options;

    ExecutionRequest(ObjectDescription query, RecordMap options) {
        this.query = query;
        this.options = options;
    }

    ObjectDescription getQuery() {
        return query;
    }

    String getString(String name) {
        return options.get(name);
    }
}
