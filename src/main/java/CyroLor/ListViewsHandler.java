package CyroLor;

import java.util.List;

/**
 * salesforceadoListViews: the views that the schema scripts describe (Formulas, PickListValues,
 * TableRelationships and the others), one record each in the columns of Sys_Tables.
 */
final class ListViewsHandler implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoListViews";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        List<String[]> views = FinancialForceSchemas.getDefault().getViews();
        for (String[] view : views) {
            // After "VIEW" come name and value in turns: title, desc or description, other:*.
            String title = null;
            String description = null;
            // Pairs start at index 1; a trailing name with no value is ignored.
            for (int i = 1; i + 1 < view.length; i += 2) {
                // When a name repeats, the last value wins.
                if (view[i].equals("title")) {
                    title = view[i + 1];
                } else if (view[i].equals("desc") || view[i].equals("description")) {
                    description = view[i + 1];
                }
            }
            // A view with no title has a null Id and a null TableName.
            context.addOutput("Id", title);
            context.addOutput("CatalogName", connection.getDefaultCatalog());
            context.addOutput("SchemaName", connection.getDefaultSchema());
            context.addOutput("TableName", title);
            context.addOutput("Type", "VIEW");
            context.addOutput("TableType", "VIEW");
            context.addOutput("Description", description);
            context.markDone();
        }
    }
}
