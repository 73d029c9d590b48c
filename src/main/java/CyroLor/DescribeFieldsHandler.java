package CyroLor;

/**
 * The views that read the fields of an object's describeSObject (TableName): PickListValues
 * (salesforceadoPickListValues; one row per value of each picklist, or of ColumnName's), Formulas
 * (salesforceadoGetFormulas; each field with a formula) and PolymorphicColumnsRelationships
 * (salesforceGetPolymorphicColumnsRelations; one row per object that a reference to several
 * objects may point to).
 */
final class DescribeFieldsHandler extends ListColumnsHandler {
    enum Kind { PICKLISTS, FORMULAS, POLYMORPHIC }

    private final Kind kind;

    DescribeFieldsHandler(Kind kind) {
        this.kind = kind;
    }

    @Override
    public String getName() {
        // The kind's name, such as PICKLISTS, is the name the handler is registered under.
        return kind.name();
    }

    // A view or system table has no picklist, formula or reference.
    @Override
    void describeScript(RequestContext c, ScriptInfo script) {
    }

    // Each fields element of the describe that ListColumnsHandler runs, in place of which the view's rows are given.
    @Override
    public void onResponse(RequestContext c) throws SfException {
        // Each call takes one field of the describe, and may give none, one or several rows.
        RecordMap field = HttpCall.take(c);
        String table = c.param("TableName");
        String column = field.get("name");
        // ColumnName is matched ignoring case. When it is empty, every picklist field is listed. A
        // field without values gives no row.
        if (kind == Kind.PICKLISTS && (SettingsUtil.isEmpty(c.param("ColumnName")) || column.equalsIgnoreCase(c.param("ColumnName")))) {
            for (int i = 0; i < field.count("picklistValues_value"); i++) {
                String value = field.get("picklistValues_value", i);
                // The ID joins column and value, such as Status|Open. The table is not part of it,
                // so it is unique only within one table.
                row(c, "ID", column + "|" + value, "TableName", table, "ColumnName", column, "PickList_Value", value,
                        "PickList_Label", field.get("picklistValues_label", i), "PickList_IsActive", field.get("picklistValues_active", i),
                        "PickList_IsDefault", field.get("picklistValues_defaultValue", i));
            }
        } else if (kind == Kind.FORMULAS && !SettingsUtil.isEmpty(field.get("calculatedFormula"))) {
            row(c, "TableName", table, "ColumnName", column, "Formula", field.get("calculatedFormula"));
        } else if (kind == Kind.POLYMORPHIC && field.count("referenceTo") > 1) {
            for (int i = 0; i < field.count("referenceTo"); i++) {
                String target = field.get("referenceTo", i);
                // ForeignKeyName joins table, column and target: table Task, column WhoId and
                // target Contact give FK_Task_WhoId_Contact.
                row(c, "TableName", table, "ColumnName", column, "SalesforceType", field.get("type"), "PrimaryKeyName", "Id",
                        "RelationshipName", field.get("relationshipName"), "ReferencedTableName", target, "ReferencedColumnName", "Id",
                        "ForeignKeyName", "FK_" + table + "_" + column + "_" + target);
            }
        }
    }

    // One row of names and values in turn.
    private static void row(RequestContext c, String... values) {
        // Values come in name/value pairs, so an odd count would fail on the last name.
        for (int i = 0; i < values.length; i += 2) {
            c.addOutput(values[i], values[i + 1]);
        }
        c.markDone();
    }
}
