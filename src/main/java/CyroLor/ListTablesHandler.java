package CyroLor;

/**
 * Operation salesforceadoListTables, behind the Sys_Tables script: calls describeGlobal and gives
 * one record per sObject that can be queried, as a table of the connection's catalog and schema.
 */
public class ListTablesHandler extends SalesforceSoapAction implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoListTables";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        request = c;
        runSoapAction(c, "describeGlobal", null);
    }

    // Each sobjects element of the response, in place of which the table's record is given.
    @Override
    public void onResponse(RequestContext c) throws SfException {
        RecordMap sObject = HttpCall.take(c);
        // A missing queryable counts as false, so that object is skipped.
        if (!SettingsUtil.toBoolean(sObject.get("queryable"), false)) {
            return;
        }
        // Every table gets the connection's default catalog and schema.
        ServiceContext connection = c.getAttribute("connection");
        // Id and TableName are both the sObject's API name.
        c.addOutput("Id", sObject.get("name"));
        c.addOutput("CatalogName", connection.getDefaultCatalog());
        c.addOutput("SchemaName", connection.getDefaultSchema());
        c.addOutput("TableName", sObject.get("name"));
        c.addOutput("Type", "TABLE");
        c.addOutput("TableType", "TABLE");
        c.markDone();
    }
}
