package CyroLor;

/**
 * A download worker of a Bulk query: it takes result entries (batchId|resultId|url) from the
 * queue, saves each result file in the file store and gives a record of its filename and batchid,
 * until the queue is closed. A download that fails is tried again when the call is made again.
 */
final class WorkerTask implements SoapCall {
    private final int number;
    private final ResultQueue queue;
    private final JobFactory factory;
    private final FileStore store;
    // The entry being downloaded, kept for the next try when the download fails.
    private String pending;

    WorkerTask(int number, ResultQueue queue, JobFactory factory, FileStore store) {
        this.number = number;
        this.queue = queue;
        this.factory = factory;
        this.store = store;
    }

    @Override
    public String getName() {
        return "bulkResultWorker" + number;
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        while (true) {
            try {
                // An entry left by a failed download is retried before a new one is taken.
                if (pending == null) {
                    pending = queue.take();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller can see the worker was stopped.
                Thread.currentThread().interrupt();
                return;
            }
            // A null from the queue means it is closed, and the worker stops.
            if (pending == null) {
                return;
            }
            // The entry is batchId|resultId|url: [0] names the batch and [2] is fetched.
            String[] entry = SettingsUtil.split(pending, "|");
            String text = factory.newJob(entry[2], null, context.param("sessionid"), connection.getLogger()).send("get");
            String file = store.save(text);
            // Cleared only after the file is saved, so an exception above leaves the entry for the
            // next call.
            pending = null;
            context.addOutput("filename", file);
            context.addOutput("batchid", entry[0]);
            // One record per file; the loop then takes the next entry.
            context.markDone();
        }
    }
}
