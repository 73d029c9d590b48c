package CyroLor;

/**
 * Operation salesforceadoCreateTable, the POST of Sys_Tables (CREATE TABLE): creates the custom
 * object TableName with a field for each column, by createMetadata. Every object has its name
 * field, a text of 80 characters: a column called Name is that field, whatever its type.
 */
public class CreateTableHandler extends MetadataSoapAction {
    @Override
    public String getName() {
        return "salesforceadoCreateTable";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String table = required(c, "TableName");
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < c.count("ColumnName"); i++) {
            String column = c.param("ColumnName", i);
            // A Name column adds no field, since the nameField written below stands for it. Its
            // type and other elements are ignored.
            if (!column.equalsIgnoreCase("Name")) {
                fields.append("<fields>").append(elementsXml(column, columnElements(c, i))).append("</fields>");
            }
        }
        // The elements in the order of the WSDL.
        String label = SettingsUtil.escapeXml(label(table));
        // The name field's label and the plural label come from the table label. A label of
        // Invoice gives "Invoice Name" and "Invoices".
        String object = "<metadata xsi:type=\"CustomObject\"><fullName>" + SettingsUtil.escapeXml(table) + "</fullName><deploymentStatus>Deployed</deploymentStatus>"
                + fields + "<label>" + label + "</label><nameField><label>" + label + " Name</label><type>Text</type></nameField><pluralLabel>" + label
                + "s</pluralLabel><sharingModel>ReadWrite</sharingModel></metadata>";
        try {
            call(c, "createMetadata", object);
        } catch (SfException e) {
            // The failure is rethrown with the statement it came from, CREATE TABLE and the table
            // name.
            throw failed(Messages.format("CREATE TABLE {0}", table), e);
        }
    }
}
