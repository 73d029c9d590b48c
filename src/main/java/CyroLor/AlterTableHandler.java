package CyroLor;

/**
 * Operation salesforceadoAlterTable, the MERGE of Sys_Tables (ALTER TABLE): for each Action, ADD
 * creates the field TableName.ColumnName (createMetadata), ALTER changes it (updateMetadata) and
 * DROP deletes it (deleteMetadata). A failed change stops the others unless the connection's
 * ContinueOnAlterException is set; the failures are then reported together once all have run.
 */
public class AlterTableHandler extends MetadataSoapAction {
    @Override
    public String getName() {
        return "salesforceadoAlterTable";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String table = required(c, "TableName");
        boolean continueOnError = ((ServiceContext) c.getAttribute("connection")).getBoolean("ContinueOnAlterException", false);
        SfException failures = null;
        // Action i goes with ColumnName i: the parameters pair by position.
        for (int i = 0; i < c.count("Action"); i++) {
            String action = c.param("Action", i);
            String column = c.param("ColumnName", i);
            String fullName = table + "." + column;
            try {
                if (action.equals("DROP")) {
                    // The full name is escaped because it goes inside the XML text.
                    call(c, "deleteMetadata", "<type>CustomField</type><fullNames>" + SettingsUtil.escapeXml(fullName) + "</fullNames>");
                } else {
                    // Every action other than DROP and ADD is sent as updateMetadata.
                    call(c, action.equals("ADD") ? "createMetadata" : "updateMetadata", metadataXml("CustomField", fullName, columnElements(c, i)));
                }
            } catch (SfException e) {
                SfException failure = failed(Messages.format("ALTER TABLE {0} {1} {2}", table, action, column), e);
                if (!continueOnError) {
                    throw failure;
                }
                // The failures chain into one exception with a message line for each, so two
                // failed actions give two lines.
                failures = failures == null ? failure : ExceptionUtil.withMessage(failures, failures.getMessage() + "\n" + failure.getMessage());
            }
        }
        // Reached only with ContinueOnAlterException set, after every action has been tried.
        if (failures != null) {
            throw failures;
        }
    }
}
