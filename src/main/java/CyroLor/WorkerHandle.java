package CyroLor;

/**
 * The download worker of a Bulk query, kept in the statement's state store under the job's id
 * and the worker's number, so that whoever ends the statement can stop it.
 */
final class WorkerHandle {
    /**
     * Final: the handle always refers to the worker it was stored with.
     */
    final BulkBatch worker;

    WorkerHandle(BulkBatch worker) {
        this.worker = worker;
    }
}
