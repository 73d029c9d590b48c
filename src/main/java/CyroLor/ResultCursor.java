package CyroLor;

/**
 * The output of an operation as a cursor over its records: the record being filled, which is
 * given once it has changed.
 */
final class ResultCursor {
    private final RequestContext context;

    ResultCursor(RequestContext context) {
        this.context = context;
    }

    RecordMap getTarget() {
        // Each call asks the context again, so the target is whatever record it holds now.
        return context.records();
    }

    void notifyUpdated() {
        // Call it after the target is filled; every call marks the context done again.
        context.markDone();
    }
}
