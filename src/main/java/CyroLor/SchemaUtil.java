package CyroLor;

import java.util.Arrays;
import java.util.List;

/**
 * What the push-down needs to know about the objects and fields of the org.
 */
final class SchemaUtil {
    // The objects that the server reads only through a filter on ids: their filters always go to
    // the server, and one query carries at most 2000 values of such an IN list.
    private static final List<String> BLOCKED_OBJECTS = Arrays.asList("ContentDocumentLink", "ContentFolderItem", "Vote");

    private SchemaUtil() {
    }

    static List<String> getBlockedSet(ConnectionSettings2 context) {
        // The context is never read, so every connection gets the same list.
        return BLOCKED_OBJECTS;
    }

    // Whether the column set of the table holds the field.
    static boolean hasColumn(ColumnSet columns, String table, String name) {
        // The table name is compared without case, and a null column set holds no field.
        return columns != null && SettingsUtil.equalsIgnoreCase(columns.getTableName(), table) && columns.getColumn(name) != null;
    }

    /**
     * The name of an object as the org knows it. With StripCustomSuffix the driver shows custom
     * objects without their __c suffix; it comes back when the driver knows the object only with it.
     */
    static String resolveTableName(boolean strip, ServiceContext context, String name) {
        // A name that already ends in __c, in any case, is kept. So is one the driver knows as
        // written, even when a __c form also exists.
        if (strip && !name.toLowerCase().endsWith("__c") && context.getColumnSet(name) == null && context.getColumnSet(name + "__c") != null) {
            return name + "__c";
        }
        return name;
    }

    // The same for a field of the object.
    static String resolveColumnName(boolean strip, ServiceContext context, String table, String name) throws SfException {
        ColumnSet columns = ConfigParser.loadColumnSet(context, resolveTableName(strip, context, table));
        if (strip && columns.getColumn(name) == null && columns.getColumn(name + "__c") != null) {
            // This returns the column's own name, so its case follows the org rather than the
            // caller.
            return columns.getColumn(name + "__c").getName();
        }
        return name;
    }

    // A Salesforce id: 18 characters.
    static boolean isIdColumn(Column column) {
        return column.getDataType() == DataType.ID;
    }
}
