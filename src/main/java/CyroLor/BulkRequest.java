package CyroLor;

/**
 * What a Bulk API query job (BulkQueryJob) is to run: its object and SOQL, and how its rows are
 * given. With a result writer the rows go to it one after the other (a SELECT); without one each
 * row is a record of the operation, named by the CSV header, and with aliases each carries the
 * QueryJobId and QueryBatchId it came from (the QueryBatch procedure).
 */
final class BulkRequest {
    private final String objectName;
    private final String soql;
    private final ResultWriter writer;
    private boolean queryAll;
    private boolean parallel;
    private boolean aliases;
    /**
     * Rows follow batch order unless this is turned off.
     */
    private boolean serialOrdering = true;
    private String options;

    BulkRequest(String objectName, String soql, ResultWriter writer) {
        this.objectName = objectName;
        this.soql = soql;
        this.writer = writer;
    }

    String getObjectName() {
        return objectName;
    }

    String getSoql() {
        return soql;
    }

    ResultWriter getResultWriter() {
        return writer;
    }

    boolean isSerial() {
        // True exactly when a result writer was given; the rows then go to it one after the other.
        return writer != null;
    }

    // queryAll: the deleted and archived rows too (ArchiveMode).
    void setQueryAll(boolean queryAll) {
        this.queryAll = queryAll;
    }

    boolean isQueryAll() {
        return queryAll;
    }

    // The job's concurrency mode is Parallel, and its results are read by several workers.
    void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    boolean isParallelAllowed() {
        return parallel;
    }

    void setAliases(boolean aliases) {
        this.aliases = aliases;
    }

    boolean useAliases() {
        return aliases;
    }

    // Whether the batches' rows come in the order of the batches (the Id order of PK chunks);
    // otherwise in the order the batches complete.
    void setSerialOrdering(boolean serialOrdering) {
        this.serialOrdering = serialOrdering;
    }

    boolean isSerialOrdering() {
        return serialOrdering;
    }

    // A query job of the Bulk API v1, whose calls go to /services/async with the session in X-SFDC-Session.
    boolean isAsync() {
        // Always true: every job of this request goes to the v1 async endpoint.
        return true;
    }

    // PK chunking of chunkSize ids per batch; 0 leaves the query one batch.
    void setChunkSize(int chunkSize) {
        // Each call replaces the option. For example, 100000 gives "Sforce-Enable-PKChunking:
        // chunkSize=100000", and 0 or a negative size clears it.
        options = chunkSize > 0 ? "Sforce-Enable-PKChunking: chunkSize=" + chunkSize : null;
    }

    // The headers of the job's requests, one a line.
    String getSoapOptions() {
        // Null unless setChunkSize was given a positive size.
        return options;
    }
}
