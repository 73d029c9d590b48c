package CyroLor;

/**
 * Operation salesforceadoListIndexes, behind the Sys_Indexes script: from the fields that
 * describeSObject gives for the input TableName, the primary key on Id, and an index on each
 * external id field and each unique field that can identify a row (idLookup).
 */
public class ListIndexesHandler extends ListColumnsHandler {
    @Override
    public String getName() {
        return "salesforceadoListIndexes";
    }

    // A view or system table has no index.
    @Override
    void describeScript(RequestContext c, ScriptInfo script) {
    }

    @Override
    public void onResponse(RequestContext c) throws SfException {
        RecordMap field = HttpCall.take(c);
        boolean primary = "id".equals(field.get("type"));
        // The primary key always counts as unique.
        boolean unique = primary || isTrue(field, "unique");
        // Every external id field is listed. Another field is listed only when it is both unique
        // and idLookup.
        if (!primary && !isTrue(field, "externalId") && !(unique && isTrue(field, "idLookup"))) {
            return;
        }
        // The key's index is named PrimaryKey and every other index by its field, so each index
        // has one column.
        c.addOutput("IndexName", primary ? "PrimaryKey" : field.get("name"));
        c.addOutput("ColumnName", field.get("name"));
        c.addOutput("IsUnique", String.valueOf(unique));
        c.addOutput("IsPrimary", String.valueOf(primary));
        c.addOutput("Type", field.get("type"));
        // Every index is reported ascending.
        c.addOutput("SortOrder", "A");
        c.markDone();
    }
}
