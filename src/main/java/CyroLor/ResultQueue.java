package CyroLor;

import java.util.LinkedList;

/**
 * The result files of a Bulk query that wait for a download worker, as batchId|resultId|url.
 * Closing it lets the workers that wait on it stop once it is empty.
 */
final class ResultQueue {
    private final LinkedList<String> entries = new LinkedList<String>();
    private boolean closed;

    synchronized void add(String entry) {
        entries.add(entry);
        // Wakes every waiting worker; the ones that find the queue empty go back to waiting.
        notifyAll();
    }

    synchronized void close() {
        closed = true;
        // Wakes all workers so that each sees closed and can return.
        notifyAll();
    }

    // The next entry; null once the queue is closed and empty.
    synchronized String take() throws InterruptedException {
        while (entries.isEmpty() && !closed) {
            wait();
        }
        // Entries added before close are still handed out; poll gives null only when the queue is
        // both empty and closed.
        return entries.poll();
    }
}
