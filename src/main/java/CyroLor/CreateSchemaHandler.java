package CyroLor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Operation salesforceadoCreateSchema, behind the CreateSchema procedure: writes the schema script
 * of TableName, in the form of the built-in scripts: an attr per field (from Sys_TableColumns) and
 * the Sys_Data operations for each method. The file is FileName, by default TableName.rsd, in the
 * folder of the Location property; with WriteToFile false the text comes back Base64-encoded as
 * FileData instead.
 */
public class CreateSchemaHandler implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoCreateSchema";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String table = MetadataSoapAction.required(c, "TableName");
        ServiceContext connection = c.getAttribute("connection");
        RecordMap inputs = new RecordMap();
        inputs.put("TableName", table);
        String description = c.param("TableDescription");
        StringBuilder script = new StringBuilder("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n  <rsb:info title=\"")
                .append(SettingsUtil.escapeXml(table)).append("\" desc=\"")
                .append(SettingsUtil.escapeXml(SettingsUtil.isEmpty(description) ? Messages.format("The records of the Salesforce object {0}.", table) : description)).append("\">\n");
        // There is one attr per row of Sys_TableColumns, in the order of those rows.
        for (RecordMap column : ScriptEngine.run("Sys_TableColumns", "GET", inputs, connection)) {
            boolean readOnly = SettingsUtil.toBoolean(column.get("IsReadOnly"), false);
            script.append("    <attr name=\"").append(SettingsUtil.escapeXml(column.get("ColumnName"))).append("\" xs:type=\"").append(xsdType(column.get("SystemDataType")))
                    .append("\" readonly=\"").append(readOnly).append('"');
            if (SettingsUtil.toBoolean(column.get("IsKey"), false)) {
                script.append(" key=\"true\"");
            }
            // A read-only column is never marked required. A missing IsNullable counts as
            // nullable, so only a writable column that is explicitly not nullable gets required.
            if (!readOnly && !SettingsUtil.toBoolean(column.get("IsNullable"), true)) {
                script.append(" required=\"true\"");
            }
            // A Length that is missing, zero or not a number writes no columnsize.
            if (SettingsUtil.toInt(column.get("Length"), 0) > 0) {
                script.append(" columnsize=\"").append(column.get("Length").trim()).append('"');
            }
            script.append(" desc=\"").append(SettingsUtil.escapeXml(column.get("Description") == null ? "" : column.get("Description"))).append("\" />\n");
        }
        script.append("  </rsb:info>\n  <rsb:set attr=\"Table\" value=\"").append(SettingsUtil.escapeXml(table)).append("\" />\n");
        // Each method pushes the operation of its verb. For example, MERGE pushes
        // salesforceadoUpdate and DELETE pushes salesforceadoDelete.
        for (String[] method : new String[][] {{"GET", "Select"}, {"POST", "Add"}, {"MERGE", "Update"}, {"DELETE", "Delete"}}) {
            script.append("  <rsb:script method=\"").append(method[0]).append("\">\n    <rsb:push op=\"salesforceado").append(method[1]).append("\" />\n  </rsb:script>\n");
        }
        byte[] text = script.append("</rsb:script>\n").toString().getBytes(StandardCharsets.UTF_8);
        // WriteToFile is true unless it is given as false.
        if (SettingsUtil.toBoolean(c.param("WriteToFile"), true)) {
            String name = SettingsUtil.isEmpty(c.param("FileName")) ? table + ".rsd" : c.param("FileName");
            // An absolute FileName ignores Location. A relative one is resolved under the Location
            // folder.
            File file = new File(name).isAbsolute() ? new File(name) : new File(folder(connection.get("Location")), name);
            c.addOutput("SchemaFile", MetadataSoapAction.writeFile(file, text));
        } else {
            c.addOutput("FileData", Base64.getEncoder().encodeToString(text));
        }
        c.addOutput("Result", "Success");
        c.markDone();
    }

    // The xs:type of the built-in scripts for a Salesforce type.
    private static String xsdType(String systemDataType) {
        // Any type not listed here, including an unknown one, is written as string.
        switch (DataType.of(systemDataType)) {
            case INTEGER: return "int";
            case BIGINT: return "long";
            case DOUBLE: return "double";
            case DECIMAL: return "decimal";
            case BOOLEAN: return "boolean";
            case DATE: return "date";
            case DATETIME: return "datetime";
            default: return "string";
        }
    }

    // The default Location is a folder under %APPDATA%, which stands for the home folder where no
    // such variable is set; its separators are those of this system.
    static File folder(String location) {
        String appData = System.getenv("APPDATA") == null ? System.getProperty("user.home") : System.getenv("APPDATA");
        // For example, with no APPDATA and a home of /home/u, "%APPDATA%\a\b" becomes /home/u/a/b.
        return new File((location == null ? "" : location).replace("%APPDATA%", appData).replace('\\', File.separatorChar));
    }
}
