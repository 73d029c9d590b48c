package CyroLor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Follows the batches of a Bulk query job by polling their batchInfo at a URL: that of the
 * job's one batch, or the job's batch list when PK chunking adds a batch per chunk (the batch
 * that chunking replaces is Not Processed and drops out). A Completed batch is handed out once
 * (nextBatchId), in the order of the batches unless any order will do; its result files are then
 * counted (markDone) and read one by one (remove). A Failed batch fails the query.
 */
final class BatchTracker {
    private static final class Entry {
        String state;
        boolean handedOut;
        /**
         * Stays -1 until markDone counts the batch's result files; read counts the files taken by
         * remove.
         */
        int files = -1;
        int read;
    }

    private final RequestContext context;
    private final JobFactory factory;
    private final String url;
    private final boolean anyOrder;
    /**
     * Insertion order is the order the server first listed the batches, and nextBatchId follows
     * that order.
     */
    private final Map<String, Entry> batches = new LinkedHashMap<String, Entry>();

    BatchTracker(RequestContext context, JobFactory factory, String url, boolean anyOrder) {
        this.context = context;
        this.factory = factory;
        this.url = url;
        this.anyOrder = anyOrder;
    }

    // Once every batch has given its result files there is nothing left to learn.
    synchronized void poll(MessageLogger logger) throws SfException {
        if (isComplete()) {
            return;
        }
        for (String[] info : read(logger)) {
            // Any failed batch fails the whole query, even one already handed out.
            if (info[1].equals("Failed")) {
                throw new ServiceError(Messages.format("The batch {0} of the Bulk query failed: {1}", info[0], info[2]));
            }
            // The batch that PK chunking replaced never gives results, so dropping it keeps
            // isComplete from waiting on it.
            if (info[1].equals("Not Processed")) {
                batches.remove(info[0]);
                continue;
            }
            // A new id gets a fresh entry; a known id only has its state updated, so handedOut and
            // the counts are kept.
            batches.computeIfAbsent(info[0], id -> new Entry()).state = info[1];
        }
    }

    // The next Completed batch that was not handed out yet, or null.
    synchronized String nextBatchId() {
        for (Map.Entry<String, Entry> batch : batches.entrySet()) {
            Entry entry = batch.getValue();
            if (!entry.handedOut && entry.state.equals("Completed")) {
                entry.handedOut = true;
                return batch.getKey();
            }
            // When order matters, a batch not yet handed out blocks the ones after it, so results
            // come out in batch order.
            if (!entry.handedOut && !anyOrder) {
                return null;
            }
        }
        return null;
    }

    synchronized void markDone(String batchId, int files) {
        // The id must be one that poll recorded; an unknown id throws NullPointerException.
        batches.get(batchId).files = files;
    }

    // Every batch has been handed out and its result files counted.
    synchronized boolean isComplete() {
        for (Entry entry : batches.values()) {
            if (entry.files < 0) {
                return false;
            }
        }
        // With no batches yet (before the first poll, or all dropped), the tracker is not
        // complete.
        return !batches.isEmpty();
    }

    // Complete, and every result file has been read.
    synchronized boolean isDone() {
        for (Entry entry : batches.values()) {
            if (entry.read < entry.files) {
                return false;
            }
        }
        return isComplete();
    }

    synchronized int count() {
        return batches.size();
    }

    // One result file of the batch has been read.
    synchronized void remove(String batchId) throws SfException {
        Entry entry = batches.get(batchId);
        // Reading more files than markDone counted, or from an unknown batch, is an error.
        if (entry == null || entry.read >= entry.files) {
            throw new SfException(Messages.format("The batch {0} has no result file left to read.", batchId), "HY000", 0);
        }
        entry.read++;
    }

    // Polls every pollInterval ms until the batch has been processed, or replaced by its chunks.
    void waitForBatch(String batchId, int timeout, int pollInterval, MessageLogger logger) throws SfException {
        // Timeout is in ms. It is checked only after a read, so even a timeout of 0 makes one
        // read.
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            for (String[] info : read(logger)) {
                if (info[0].equals(batchId) && info[1].equals("Failed")) {
                    throw new ServiceError(Messages.format("The batch {0} of the Bulk query failed: {1}", info[0], info[2]));
                }
                // Not Processed counts as ready because the chunk batches take its place.
                if (info[0].equals(batchId) && (info[1].equals("Not Processed") || info[1].equals("Completed"))) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new SfException(Messages.format("The batch {0} was not ready within {1} ms.", batchId, timeout), "HYT00", 0);
            }
            SettingsUtil.sleep(this, pollInterval, true);
        }
    }

    // The job's batches go to the local store's Info#TEMP, as a write's do.
    synchronized void finish(SforceConnection store, String objectName, String jobId) throws SfException {
        // One row per batch still tracked; batches dropped as Not Processed are not listed.
        SalesforceDmlWriter.prepareTempInfoTable("Info#TEMP", new Column[] { new Column("BatchId", 12, 30), new Column("JobId", 12, 30),
            new Column("TableName", 12, 255) }, store);
        for (String batchId : batches.keySet()) {
            RecordMap row = new RecordMap();
            row.put("BatchId", batchId);
            row.put("JobId", jobId);
            row.put("TableName", objectName);
            store.insertRecord("Info#TEMP", row);
        }
    }

    // Id, state and state message of each batch at the URL.
    private List<String[]> read(MessageLogger logger) throws SfException {
        JobRequest request = factory.newJob(url, null, SalesforceSoapAction.sessionId(context), logger);
        Element root = HttpCall.root(request.send("get"));
        List<Element> infos = new ArrayList<Element>();
        // The URL of a single batch returns batchInfo as the root, and a batch list nests it.
        // getElementsByTagNameNS finds only descendants, so the root is never counted twice.
        if (root.getLocalName().equals("batchInfo")) {
            infos.add(root);
        }
        NodeList nested = root.getElementsByTagNameNS("*", "batchInfo");
        for (int i = 0; i < nested.getLength(); i++) {
            infos.add((Element) nested.item(i));
        }
        List<String[]> found = new ArrayList<String[]>();
        for (Element info : infos) {
            found.add(new String[] { text(info, "id"), text(info, "state"), text(info, "stateMessage") });
        }
        return found;
    }

    private static String text(Element parent, String name) {
        for (Element child : HttpCall.children(parent)) {
            if (child.getLocalName().equals(name)) {
                return child.getTextContent();
            }
        }
        // A missing child reads as an empty string, for example when there is no stateMessage.
        return "";
    }
}
