package CyroLor;

/**
 * Takes each result record of a call as it arrives.
 */
public interface ProgressListener {
    /**
     * Called once per record, in the order the records arrive.
     */
    void handleResult(RecordMap record) throws SfException;
}
