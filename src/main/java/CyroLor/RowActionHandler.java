package CyroLor;

/**
 * salesforceAddRow, salesforceUpdateRow, salesforceUpsertRow and salesforceDeleteRow: one SOAP
 * create, update, upsert or delete call of the rows of its input soapbody, on the object of its
 * input Table. It gives the result of each row (id, success, created, errors_statusCode,
 * errors_message); with throwsoaperrors the errors of the rows fail it.
 */
class RowActionHandler extends SalesforceSoapAction implements SoapCall {
    private final String name;
    protected final String action;
    // The input that names the object.
    private final String objectInput;

    // action is that of executeSoapAction: add, update, upsert or delete.
    RowActionHandler(String name, String action) {
        // The object comes from the input Table unless another input is named.
        this(name, action, "Table");
    }

    RowActionHandler(String name, String action, String objectInput) {
        this.name = name;
        this.action = action;
        this.objectInput = objectInput;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        // Set before runSoapAction so that the context is in place while the action runs.
        request = c;
        runSoapAction(c, action, c.param(objectInput));
    }
}
