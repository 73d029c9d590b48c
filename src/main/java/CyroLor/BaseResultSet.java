package CyroLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * A cursor over the records of a query, read a page at a time. A subclass says how a page is
 * fetched and whether another follows; readAll gives every record after the offset.
 */
abstract class BaseResultSet {
    protected List<RecordMap> currentPage;
    protected final LinkedList<String> pendingTokens = new LinkedList<String>();
    protected final Hashtable baseParams;
    protected long startTime;
    protected int fetchedCount;
    protected final ScriptService service;
    protected final RequestContext context;
    protected final SessionHandle session;
    protected final StatementHandle statement;
    protected final boolean streaming;
    protected final Object handle;
    protected final Object owner;
    private final int offset;

    protected BaseResultSet(QueryInfo query, ServiceContext connection, RequestContext context, Hashtable params,
            StatementHandle statement, ResultOptions options, Object handle, int offset) {
        this.service = new ScriptService(query, connection);
        this.context = context;
        this.session = service.openSession();
        this.baseParams = params;
        this.statement = statement;
        this.streaming = options.isStreaming();
        this.handle = handle;
        this.owner = context.getAttribute("statement");
        this.offset = offset;
    }

    protected Hashtable copyParams(Hashtable params) {
        // Hashtable.clone copies the table but not its keys and values, so a page can change its
        // parameters without touching baseParams.
        return (Hashtable) params.clone();
    }

    protected void recordPage(StatementHandle handle, PageResult result) {
        if (handle != null) {
            // The statement counts the records of each page; with no statement nothing is counted.
            handle.pageFetched(result.getRecords().size());
        }
    }

    protected abstract List<RecordMap> fetchPage() throws Exception;

    public abstract boolean hasMore() throws Exception;

    // Every record of every page, less the first offset ones; max, when above 0, stops the reading.
    List<RecordMap> readAll(int max) throws Exception {
        List<RecordMap> records = new ArrayList<RecordMap>();
        int skipped = 0;
        do {
            for (RecordMap record : fetchPage()) {
                // skipped counts across pages: an offset of 250 over pages of 200 drops the whole
                // first page and 50 of the second.
                if (skipped < offset) {
                    skipped++;
                } else if (max <= 0 || records.size() < max) {
                    records.add(record);
                }
            }
        } while ((max <= 0 || records.size() < max) && hasMore());
        return records;
    }

    public void close() throws Exception {
        currentPage = null;
        pendingTokens.clear();
    }
}
