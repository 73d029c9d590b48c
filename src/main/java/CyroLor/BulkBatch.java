package CyroLor;

/**
 * A Bulk API batch, sent by its call (CreateBatchRequest) in the background from the first
 * waitFor. A call that fails is made again up to MaxRetries times.
 */
final class BulkBatch implements Runnable {
    private final RequestContext context;
    private final SoapCall call;
    private final RecordMap inputs;
    private int batchSize;
    private int maxRetries;
    private int timeoutSeconds;
    private Thread worker;
    private long started;
    private volatile RecordMap result;
    private volatile SfException error;

    BulkBatch(RequestContext context, SoapCall call, RecordMap inputs) {
        this.context = context;
        this.call = call;
        this.inputs = inputs;
    }

    void setBatchSize(int rows) {
        batchSize = rows;
    }

    void setMaxRetries(int retries) {
        maxRetries = retries;
    }

    // 0 waits without end.
    void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    /**
     * Waits up to millis for the call to end and tells whether it has; its error is thrown. A
     * batch that runs past its timeout fails.
     */
    synchronized boolean waitFor(int millis) throws SfException {
        if (worker == null) {
            worker = new Thread(this, "bulk-batch");
            worker.setDaemon(true);
            started = System.currentTimeMillis();
            worker.start();
        }
        try {
            worker.join(Math.max(1, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionUtil.wrap(e);
        }
        if (error != null) {
            throw error;
        }
        if (worker.isAlive() && timeoutSeconds > 0 && System.currentTimeMillis() - started > timeoutSeconds * 1000L) {
            throw new SfException(Messages.format("The batch of {0} rows was not sent within {1} seconds.", batchSize, timeoutSeconds), "HYT00", 0);
        }
        return !worker.isAlive();
    }

    // The batch's record (id, state), once the call has ended.
    RecordMap getResult() {
        return result;
    }

    // A call still running is stopped.
    synchronized void release() {
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }
    }

    @Override
    public void run() {
        for (int attempt = 0; result == null && error == null; attempt++) {
            try {
                RecordMap[] records = context.query(call, inputs);
                result = records.length == 0 ? new RecordMap() : records[0];
            } catch (SfException e) {
                if (attempt >= maxRetries) {
                    error = e;
                }
            }
        }
    }
}
