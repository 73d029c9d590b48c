package CyroLor;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Gives the pages of a query by running its schema script with the page's parameters, such as
 * the rows@next token of the page before.
 */
final class ScriptService {
    private final QueryInfo query;
    private final ServiceContext connection;

    ScriptService(QueryInfo query, ServiceContext connection) {
        this.query = query;
        this.connection = connection;
    }

    PageResult fetch(RequestContext context, SessionHandle session, Hashtable params) throws SfException {
        // Each page gets a new context built only from the parameters; it inherits the caller's
        // attributes.
        RequestContext page = new RequestContext(new RequestOptions(connection, toRecord(params)));
        page.inherit(context);
        // The whole script runs for each page, and its rows@next parameter decides where the page
        // starts.
        return new PageResult(ScriptEngine.run(query.getScriptName(), query.getMethod(), page));
    }

    SessionHandle openSession() {
        return new SessionHandle(connection);
    }

    // A list value gives the name one value per entry.
    static RecordMap toRecord(Map<?, ?> params) {
        RecordMap record = new RecordMap();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (entry.getValue() instanceof List) {
                for (Object value : (List<?>) entry.getValue()) {
                    // For example, {id=[1,2]} gives id twice, "1" then "2". A null value becomes
                    // "null".
                    record.add(entry.getKey().toString(), String.valueOf(value));
                }
            } else {
                record.add(entry.getKey().toString(), String.valueOf(entry.getValue()));
            }
        }
        return record;
    }
}
