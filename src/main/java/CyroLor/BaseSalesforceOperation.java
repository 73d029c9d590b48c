package CyroLor;

import java.util.Vector;

/**
 * The base of the operations that write the rows of an object: the request and its inputs
 * (params), the connection's settings (config), the statement (operation), and the result records
 * of the calls made so far (ResultRecord).
 */
public abstract class BaseSalesforceOperation {
    protected RequestContext context;
    protected DmlOperation operation;
    protected RecordMap params;
    protected ConnectionSettings2 config;
    // Names go to Salesforce as the object's column listing writes them, whatever their case in
    // the statement.
    protected boolean decodeNames;
    protected Vector resultRecords = new Vector();
    // The Bulk API's job URL of the connection's server.
    protected String endpoint;
    protected boolean isJobRecreated;
    // Whether a Bulk result row also gives the row's id in a column of its own.
    protected boolean useIdColumn;
    // What every call that the operation makes starts from: the session and server URL.
    protected RecordMap defaultParameters;

    // The statement is the request's "query" attribute; it logs in, to learn the server's URL.
    protected void prepare(RequestContext ctx) throws SfException {
        context = ctx;
        // The generic getAttribute casts at this assignment, so a connection that is not a
        // ConnectionSettings2 fails here.
        config = ctx.getAttribute("connection");
        params = ctx.toRecordMap();
        SettingsUtil.copyParams(ctx.inputs(), params, true);
        QueryHolder statement = ctx.getAttribute("query");
        // Without a "query" attribute the operation is null.
        operation = statement == null ? null : new DmlOperation(statement.getCommand());
        decodeNames = true;
        endpoint = ParamHelper.forConfig(ctx).builder().toXml(false);
        defaultParameters = new RecordMap();
        // Every call made afterwards starts from these parameters.
        ParamHelper.fillInto(ctx, defaultParameters);
    }

    // Runs a call with params as its inputs; each record that it gives joins resultRecords and
    // goes to the listener.
    protected void executeCall(SoapCall call, ProgressListener listener) throws SfException {
        for (RecordMap record : context.query(call, params)) {
            ResultRecord result = new ResultRecord(record);
            resultRecords.add(result);
            if (listener != null) {
                listener.handleResult(result);
            }
        }
    }

    protected void appendError(StringBuilder errors, String error) {
        if (!SettingsUtil.isEmpty(error)) {
            // Messages join with "; " and empty ones are skipped: "a", "", "b" gives "a; b".
            errors.append(errors.length() == 0 ? "" : "; ").append(error);
        }
    }

    protected void appendStatusError(StringBuilder errors, String statusCode, String message) {
        // Status X with message m gives "X: m"; without a status, only the message.
        appendError(errors, SettingsUtil.isEmpty(statusCode) ? message : statusCode + ": " + message);
    }

    // With decode, the name of the object as its column listing keeps it.
    static String resolveObjectName(boolean decode, ConnectionSettings2 config, String table) throws SfException {
        // The cast needs the settings to be a ServiceContext as well.
        return decode ? ConfigParser.loadColumnSet((ServiceContext) config, table).getTableName() : table;
    }

    // The object's key field: Id, or with decode the key that its column listing marks.
    protected String idColumnName(boolean decode, ServiceContext connection, String table) throws SfException {
        Column key = decode ? ConfigParser.loadColumnSet(connection, table).getKey() : null;
        // Without decode, or when the listing marks no key, the key is Id.
        return key == null ? "Id" : key.getName();
    }

    protected String resolveFieldName(boolean decode, ConnectionSettings2 config, String table, String field) throws SfException {
        return resolveColumnName(decode, decode ? ConfigParser.loadColumnSet((ServiceContext) config, table) : null, field);
    }

    // The API name of the field, as the org writes it.
    static String originalName(Column column) {
        return column == null ? null : column.getName();
    }

    static String resolveColumnName(boolean decode, ColumnSet columns, String name) {
        Column column = decode ? columns.getColumn(name) : null;
        // A name that the listing does not know goes as given.
        return column == null ? name : originalName(column);
    }

    static boolean usesBulkApi(ServiceContext connection) {
        // Off unless the connection sets UseBulkAPI.
        return connection.getBoolean("UseBulkAPI", false);
    }
}
