package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The context of one operation: its inputs, the record that it is filling and the records that it
 * has given. An operation adds values to the current record and marks it done; the record then
 * joins the output and a new one begins.
 */
public class RequestContext extends RequestContextBase {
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

    private MutableRecordMap settings;

    // The settings of this request's HTTP calls: its own values over those of the connection.
    public RecordMap getSettings() {
        if (settings == null) {
            settings = new MutableRecordMap(this.<ServiceContext>getAttribute("connection"));
        }
        return settings;
    }

    // Logs in again (when forced, even though a session is kept) and gives settings the new session id.
    public void reconnect(ReconnectRequest request, RecordMap settings) throws SfException {
        ServiceContext connection = getAttribute("connection");
        if (request.isForced()) {
            connection.remove("_sessionid");
        }
        settings.put("sessionid", connection.openSession());
    }
}
