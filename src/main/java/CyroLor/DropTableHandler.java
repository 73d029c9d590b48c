package CyroLor;

/**
 * Operation salesforceadoDropTable, the DELETE of Sys_Tables (DROP TABLE): deletes the custom
 * object TableName with its fields and records, by deleteMetadata.
 */
public class DropTableHandler extends MetadataSoapAction {
    @Override
    public String getName() {
        return "salesforceadoDropTable";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String table = required(c, "TableName");
        try {
            // The name is escaped because it is placed inside the XML. The object is deleted as a
            // CustomObject by its full name.
            call(c, "deleteMetadata", "<type>CustomObject</type><fullNames>" + SettingsUtil.escapeXml(table) + "</fullNames>");
        } catch (SfException e) {
            // The failure is raised again with "DROP TABLE <name>" before the cause.
            throw failed(Messages.format("DROP TABLE {0}", table), e);
        }
    }
}
