package CyroLor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of one Salesforce object, in the order the column listing gives them. Names ignore
 * case.
 */
public final class ColumnSet {
    private final String tableName;
    private final Map<String, Column> columns = new LinkedHashMap<String, Column>();

    /**
     * From the records of the column listing (salesforceadoListColumns), one per field: ColumnName,
     * SystemDataType (id, string, double, date, datetime, ...), IsKey and Length.
     */
    public ColumnSet(String tableName, List<RecordMap> records) {
        this.tableName = tableName;
        for (RecordMap r : records) {
            String length = r.get("Length");
            Column c = new Column(r.get("ColumnName"), DataType.of(r.get("SystemDataType")),
                    SettingsUtil.isEmpty(length) ? -1 : Integer.parseInt(length.trim()), SettingsUtil.toBoolean(r.get("IsKey"), false), tableName, r);
            // A second record whose name differs only in case replaces the first, in the first
            // one's place.
            columns.put(c.getName().toLowerCase(), c);
        }
    }

    String getTableName() {
        return tableName;
    }

    // The field of that name, or null.
    Column getColumn(String name) {
        return name == null ? null : columns.get(name.toLowerCase());
    }

    List<Column> getColumns() {
        // A copy: changes to it do not touch the set.
        return new ArrayList<Column>(columns.values());
    }

    // The key field (Id), or null when the listing marks none.
    Column getKey() {
        for (Column c : columns.values()) {
            // The first field marked as key, in listing order.
            if (c.isKey()) {
                return c;
            }
        }
        return null;
    }

    // Whether the object has the field; a qualifier, when given, must name this object.
    boolean hasColumn(String name, String qualifier) {
        return getColumn(name) != null && (SettingsUtil.isEmpty(qualifier) || qualifier.equalsIgnoreCase(tableName));
    }
}
