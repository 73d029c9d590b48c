package CyroLor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A call made in the background: a Bulk API batch that CreateBatchRequest sends from the first
 * waitFor, or a worker that RequestContext.spawn starts at once, whose records are ready one by
 * one while it runs (hasReady, nextRecord). A call that fails is made again up to MaxRetries
 * times; a call still running after its timeout fails.
 */
final class BulkBatch implements Runnable {
    private final RequestContext context;
    private final SoapCall call;
    private final RecordMap inputs;
    private final LinkedBlockingQueue<RecordMap> ready = new LinkedBlockingQueue<RecordMap>();
    private final List<Thread> workers = new ArrayList<Thread>();
    private int batchSize;
    private volatile int maxRetries;
    private int timeoutSeconds;
    private int maxConcurrent = 1;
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

    // How many threads make the call at once, each with the same inputs.
    void setMaxConcurrent(int threads) {
        // At least one thread is used.
        maxConcurrent = Math.max(1, threads);
    }

    synchronized void start() {
        // Starts only once; later calls leave the running workers alone.
        if (workers.isEmpty()) {
            started = System.currentTimeMillis();
            for (int i = 0; i < maxConcurrent; i++) {
                Thread worker = new Thread(this, "bulk-" + call.getName() + "-" + i);
                worker.setDaemon(true);
                workers.add(worker);
                worker.start();
            }
        }
    }

    /**
     * Waits up to millis for the call to end and tells whether it has; its error is thrown. A
     * batch that runs past its timeout fails.
     */
    boolean waitFor(int millis) throws SfException {
        start();
        try {
            for (Thread worker : workers) {
                // Each worker is joined in turn for up to millis, so the total wait can reach
                // millis times the worker count. The minimum is 1 ms because join(0) waits without
                // end.
                worker.join(Math.max(1, millis));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionUtil.wrap(e);
        }
        check();
        return !isAlive();
    }

    // Whether a record of the call is there to take, waiting up to millis for one; its error is thrown.
    boolean hasReady(int millis) throws SfException {
        try {
            // The queue was empty, so putting the polled record back keeps it first in line.
            if (ready.isEmpty() && millis > 0) {
                RecordMap record = ready.poll(millis, TimeUnit.MILLISECONDS);
                if (record != null) {
                    ready.add(record);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionUtil.wrap(e);
        }
        // An error shows only once the queue is drained, so records given before a failure are
        // still read.
        if (ready.isEmpty()) {
            check();
        }
        return !ready.isEmpty();
    }

    // The next record that the call has given, or null.
    RecordMap nextRecord() {
        return ready.poll();
    }

    // The batch's record (id, state), once the call has ended.
    RecordMap getResult() {
        return result;
    }

    // A call still running is stopped.
    synchronized void release() {
        for (Thread worker : workers) {
            // Interrupting also stops further retries, because run checks the interrupt flag.
            worker.interrupt();
        }
    }

    private boolean isAlive() {
        for (Thread worker : workers) {
            if (worker.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private void check() throws SfException {
        if (error != null) {
            throw error;
        }
        if (isAlive() && timeoutSeconds > 0 && System.currentTimeMillis() - started > timeoutSeconds * 1000L) {
            throw new SfException(Messages.format("The batch of {0} rows was not sent within {1} seconds.", batchSize, timeoutSeconds), "HYT00", 0);
        }
    }

    @Override
    public void run() {
        // The workers share result and error, so the first one to finish or fail ends the loop for
        // all of them.
        for (int attempt = 0; result == null && error == null; attempt++) {
            try {
                // Each attempt gets a new RecordMap filled from the inputs.
                RecordMap copy = new RecordMap();
                SettingsUtil.copyParams(inputs, copy, true);
                // Each record is ready as soon as the call gives it.
                RequestContext request = new RequestContext(new RequestOptions(context.<ServiceContext>getAttribute("connection"), copy)) {
                    @Override
                    public void markDone() {
                        ready.add(records());
                        super.markDone();
                    }
                };
                request.inherit(context);
                call.execute(request);
                // A call with no outputs gives an empty result, so the loop still ends.
                result = request.getOutputs().isEmpty() ? new RecordMap() : request.getOutputs().get(0);
            } catch (SfException e) {
                // Retries until maxRetries further attempts have failed, or until interrupted: a
                // maxRetries of 2 allows up to 3 attempts.
                if (attempt >= maxRetries || Thread.currentThread().isInterrupted()) {
                    error = e;
                }
            }
        }
    }
}
