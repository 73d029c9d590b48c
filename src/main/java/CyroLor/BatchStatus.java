package CyroLor;

/**
 * Asks the handle of a cursor for its batch state; a cursor without a batch has none.
 */
final class BatchStatus {
    private BatchStatus() {
    }

    static boolean isComplete(Object handle) {
        // A null handle, or one that is not a BatchState, counts as neither complete nor failed.
        return handle instanceof BatchState && ((BatchState) handle).isComplete();
    }

    static boolean isFailed(Object handle) {
        return handle instanceof BatchState && ((BatchState) handle).isFailed();
    }
}
