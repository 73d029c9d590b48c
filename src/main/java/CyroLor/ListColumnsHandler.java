package CyroLor;

/**
 * Operation salesforceadoListColumns, behind the Sys_TableColumns script: calls describeSObject on
 * the input TableName and gives one record per field. SystemDataType is the Salesforce type
 * (string, double, currency, boolean, datetime, reference, id...). A view or system table has no
 * describe: its script's attributes are its columns.
 */
public class ListColumnsHandler extends SalesforceSoapAction implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoListColumns";
    }

    // An unknown table fails with Salesforce's INVALID_TYPE message.
    @Override
    public void execute(RequestContext c) throws SfException {
        request = c;
        SettingsUtil.check(c.param("tablename"), Messages.format("The '{0}' input attribute must be specified.", "TableName"));
        // A table that has a script is described from that script, with no call to Salesforce.
        if (ScriptEngine.hasTable(c.param("tablename"))) {
            describeScript(c, ScriptEngine.info(c.param("tablename") + ".rsd"));
        } else {
            runSoapAction(c, "describeSObject", c.param("tablename"));
        }
    }

    // A record per attribute of the script, in the columns that getColumns reads.
    void describeScript(RequestContext c, ScriptInfo script) {
        // Only the columns named here are given; the flags that describeSObject adds are left out.
        for (RecordMap attribute : script.getColumns()) {
            c.addOutput("ColumnName", attribute.get("name"));
            c.addOutput("SystemDataType", attribute.get("xs:type"));
            c.addOutput("IsKey", attribute.get("key"));
            c.addOutput("Length", attribute.get("columnsize"));
            // desc wins over description when both are set.
            c.addOutput("Description", attribute.count("desc") > 0 ? attribute.get("desc") : attribute.get("description"));
            c.markDone();
        }
    }

    // Each fields element of the response, in place of which the column's record is given.
    @Override
    public void onResponse(RequestContext c) throws SfException {
        RecordMap field = HttpCall.take(c);
        c.addOutput("ColumnName", field.get("name"));
        // Only the field of type id is a key.
        c.addOutput("IsKey", String.valueOf("id".equals(field.get("type"))));
        c.addOutput("SystemDataType", field.get("type"));
        // A field is read-only only when it can be neither created nor updated.
        c.addOutput("IsReadOnly", String.valueOf(!isTrue(field, "createable") && !isTrue(field, "updateable")));
        c.addOutput("IsNullable", String.valueOf(isTrue(field, "nillable")));
        // What a write may set, which SalesforceDmlWriter checks.
        c.addOutput("IsInsertable", String.valueOf(isTrue(field, "createable")));
        c.addOutput("IsUpdateable", String.valueOf(isTrue(field, "updateable")));
        // Salesforce gives the value when the row is created: a default, an auto number or a formula.
        c.addOutput("IsDBGenerated", String.valueOf(isTrue(field, "defaultedOnCreate") || isTrue(field, "autoNumber") || isTrue(field, "calculated")));
        c.addOutput("Description", field.get("label"));
        // Beyond what the script declares: the size that getColumns reports.
        c.addOutput("Length", field.get("length"));
        c.addOutput("Precision", field.get("precision"));
        c.addOutput("Scale", field.get("scale"));
        // The foreign key of a reference field, which getImportedKeys reports.
        for (int i = 0; i < field.count("referenceTo"); i++) {
            c.addOutput("ReferenceTo", field.get("referenceTo", i));
        }
        c.addOutput("RelationshipName", field.get("relationshipName"));
        c.addOutput("CascadeDelete", field.get("cascadeDelete"));
        c.markDone();
    }

    /**
     * A missing flag reads as false.
     */
    static boolean isTrue(RecordMap field, String name) {
        return SettingsUtil.toBoolean(field.get(name), false);
    }
}
