package CyroLor;

/**
 * Operation coreClearMetadataCache, behind SYS_CLEARMETADATACACHE: forgets the fields of the
 * tables that the connection has described (CacheType All, Tables or TableColumns; Name limits it
 * to one table), so the next use describes them again. Views, procedures and their parameters
 * come from the schema scripts each time: nothing of them is kept.
 */
final class ClearMetadataCacheHandler implements SoapCall {
    private static final String[] CACHE_TYPES = {"All", "Tables", "Views", "TableColumns", "Procedures", "ProcedureParameters"};

    @Override
    public String getName() {
        return "coreClearMetadataCache";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        // A missing or empty CacheType means All.
        String type = SettingsUtil.defaultIfEmpty(context.param("CacheType"), "All");
        if (!SettingsUtil.containsIgnoreCase(CACHE_TYPES, type, true)) {
            throw ErrorFactory.invalidInput(Messages.format("CacheType must be one of {0}.", String.join(", ", CACHE_TYPES)));
        }
        // Only the fields of tables are cached, so Views, Procedures and ProcedureParameters pass
        // the check and clear nothing. An empty Name becomes null: no single table.
        if (SettingsUtil.containsIgnoreCase(new String[] {"All", "Tables", "TableColumns"}, type, true)) {
            ((ServiceContext) context.getAttribute("connection")).clearColumnSets(SettingsUtil.defaultIfEmpty(context.param("Name"), null));
        }
        context.addOutput("Success", "true");
        context.markDone();
    }
}
