package CyroLor;

/**
 * The state of a batch of work on the server that a cursor reads from.
 */
interface BatchState {
    /**
     * Checked separately from isFailed; BatchStatus reports false for both when the handle has no
     * batch.
     */
    boolean isComplete();

    boolean isFailed();
}
