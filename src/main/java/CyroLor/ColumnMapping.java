package CyroLor;

/**
 * How the columns of the rows to write map to the object's fields. For each column: its name,
 * the field that it sets (the pseudo column ExternalIdColumn as "externalidcolumn"), the field's
 * metadata (null for a relation), the relation
 * {relationship, field of the related object} of a name such as Owner.Email, and the index of
 * its value in the rows.
 */
final class ColumnMapping {
    public final String[] columnNames;
    public final String[] fieldNames;
    public final Column[] columns;
    public final String[][] relations;
    public final int[] valueIndexes;

    ColumnMapping(RecordIterator rows, DmlOperation operation, ConnectionSettings2 config) throws SfException {
        String table = operation.getRowSource().getObjectName();
        ColumnSet fields = ConfigParser.loadColumnSet((ServiceContext) config, table);
        columnNames = rows.getColumnNames();
        fieldNames = new String[columnNames.length];
        columns = new Column[columnNames.length];
        relations = new String[columnNames.length][];
        valueIndexes = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            String name = columnNames[i];
            // The value's index in the rows, which need not be i.
            valueIndexes[i] = rows.indexOf(name);
            String[] parts = SettingsUtil.split(name, ".");
            // A name qualified by the object itself is the object's field.
            if (parts.length == 2 && parts[0].equalsIgnoreCase(table)) {
                name = parts[1];
            } else if (parts.length == 2) {
                relations[i] = parts;
                fieldNames[i] = parts[0];
                continue;
            }
            // Matched in any case; it has no metadata.
            if (name.equalsIgnoreCase("ExternalIdColumn")) {
                fieldNames[i] = "externalidcolumn";
                continue;
            }
            // A name that the object does not have is refused.
            SalesforceDmlWriter.validateColumnReference(table, fields, name);
            columns[i] = fields.getColumn(name);
            // Without a column in the set, the name as written is sent.
            fieldNames[i] = columns[i] == null ? name : BaseSalesforceOperation.originalName(columns[i]);
        }
    }
}
