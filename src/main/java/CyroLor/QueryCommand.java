package CyroLor;

/**
 * Runs the SOQL of the query input with SOAP query; each row is a record.
 */
class QueryCommand extends RowActionHandler {
    QueryCommand() {
        super("query", "query", "objectname");
    }
}
