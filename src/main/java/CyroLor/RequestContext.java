package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The context of one operation: its inputs, the record that it is filling and the records that it
 * has given. An operation adds values to the current record and marks it done; the record then
 * joins the output and a new one begins.
 */
public class RequestContext extends RequestContextBase {
    /**
     * Never null: markDone and flush replace it with a fresh record.
     */
    private RecordMap current = new RecordMap();
    private final List<RecordMap> outputs = new ArrayList<RecordMap>();

    public RequestContext(RequestOptions options) {
        super(options);
    }

    public RecordMap inputs() {
        return getOptions().getInputs();
    }

    public String param(String name) {
        return inputs().get(name);
    }

    public String param(String name, int index) {
        return inputs().get(name, index);
    }

    public int count(String name) {
        return inputs().count(name);
    }

    // The record being filled.
    public RecordMap records() {
        return current;
    }

    public void addOutput(String name, String value) {
        current.add(name, value);
    }

    public void markDone() {
        // The record joins the output as it is, even when empty. flush is the path that skips
        // empty records.
        outputs.add(current);
        current = new RecordMap();
    }

    public List<RecordMap> getOutputs() {
        return outputs;
    }

    // A new record, for values that are built up apart from the inputs.
    public RecordMap toRecordMap() {
        return new RecordMap();
    }

    // Script support: the logger, the raw output stream and the row writer of a script's output.
    public final ContextLogger logger = new ContextLogger();
    private java.io.OutputStream stream;
    private RowWriter rowWriter;

    // The stream a caller gave for raw output; null when the output is records.
    public java.io.OutputStream getStream() {
        return stream;
    }

    // From now on raw output goes to this stream, which may pass it on to the former one.
    public void attach(java.io.OutputStream out) {
        // The row writer is dropped so that the next getRowWriter builds one on the new stream.
        stream = out;
        rowWriter = null;
    }

    // Writes records as text to the raw output stream; null when there is none.
    public RowWriter getRowWriter() {
        if (rowWriter == null && stream != null) {
            // Built on first use and kept until the next attach.
            rowWriter = new RowWriter(stream);
        }
        return rowWriter;
    }

    public void flushRow(RowWriter writer) throws java.io.IOException {
        writer.flush();
    }

    private MutableRecordMap settings;

    // The settings of this request's HTTP calls: its own values over those of the connection.
    public RecordMap getSettings() {
        if (settings == null) {
            // Built once, from the connection as it stands at the first call.
            settings = new MutableRecordMap(this.<ServiceContext>getAttribute("connection"));
        }
        return settings;
    }

    // Logs in again (when forced, even though a session is kept) and gives settings the new session id.
    public void reconnect(ReconnectRequest request, RecordMap settings) throws SfException {
        ServiceContext connection = getAttribute("connection");
        if (request.isForced()) {
            // Removing the kept session makes openSession log in again instead of reusing it.
            connection.remove("_sessionid");
        }
        settings.put("sessionid", connection.openSession());
    }

    // Members for the writes.

    // The session that SessionManager.isExpired judges.
    public void setSessionManager(SessionManager manager) {
        setAttribute("sessionmanager", manager);
    }

    // Runs a call with the inputs in a request of its own, which shares this one's objects.
    public RecordMap[] query(SoapCall call, RecordMap inputs) throws SfException {
        // The call gets a map of its own, so its changes do not reach the caller's inputs.
        RecordMap copy = new RecordMap();
        SettingsUtil.copyParams(inputs, copy, true);
        RequestContext request = new RequestContext(new RequestOptions(getOptions().getConnection(), copy));
        request.inherit(this);
        call.execute(request);
        return request.getOutputs().toArray(new RecordMap[0]);
    }

    // A call that sends a Bulk API batch, made in the background from its first waitFor.
    public BulkBatch submitBatch(SoapCall call, RecordMap inputs) {
        return new BulkBatch(this, call, inputs);
    }

    // Gives the record being filled, when it holds values, as the request's session lets it through.
    public void flush() {
        // With no session, or an empty record, the record passes as it is. apply gives null when
        // nothing passes the filters, and the record is then dropped.
        RecordMap given = session == null || current.isEmpty() ? current : session.apply(current);
        if (given == null) {
            current = new RecordMap();
        } else if (!given.isEmpty()) {
            current = given;
            markDone();
        }
    }

    // Members for the procedures with their own code.

    // Runs an operation with the inputs on this context's connection and objects, and hands
    // each record it gives to the handler, in order.
    public void runCommand(SoapCall command, RecordMap inputs, ProgressListener handler) throws SfException {
        // Unlike query, the inputs are passed as they are, so the command sees the caller's map.
        RequestContext call = new RequestContext(new RequestOptions(this.<ServiceContext>getAttribute("connection"), inputs));
        call.inherit(this);
        command.execute(call);
        for (RecordMap record : call.getOutputs()) {
            // The handler runs only after the command has finished, never while it runs.
            handler.handleResult(record);
        }
    }

    // What the request learned of its OAuth token when the server refused it; null otherwise.
    public TokenState getTokenState() {
        return getAttribute("tokenstate");
    }

    // Members for the Bulk API.

    private RequestSession session;

    // How the records of this request reach its reader while it runs.
    public synchronized RequestSession getSession() {
        if (session == null) {
            session = new RequestSession();
        }
        return session;
    }

    // Sets a value of the record being filled; flush gives the record.
    public void putAttribute(String name, String value) throws SfException {
        if (SettingsUtil.isEmpty(name)) {
            // An empty name is refused with SQLSTATE HY024 rather than stored under an empty key.
            throw new SfException(Messages.format("The value {0} has no name to go under.", value), "HY024", 0);
        }
        // put replaces any values the name held in the current record.
        current.put(name, value);
    }

    // A worker that makes the call in the background with the session, from now on; its records
    // are ready one by one while it runs.
    public BulkBatch spawn(SoapCall task, String sessionId) {
        RecordMap inputs = new RecordMap();
        // The worker's only input is the session id.
        inputs.put("sessionid", sessionId);
        BulkBatch worker = new BulkBatch(this, task, inputs);
        // Started here, unlike submitBatch, which waits for the first waitFor.
        worker.start();
        return worker;
    }
}
