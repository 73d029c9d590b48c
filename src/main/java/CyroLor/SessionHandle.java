package CyroLor;

/**
 * Runs the operations of one connection that are schema scripts, found by their file name.
 */
final class SessionHandle {
    private final ServiceContext connection;

    SessionHandle(ServiceContext connection) {
        this.connection = connection;
    }

    // Null when no script has the name.
    OperationDef findOperation(String name) throws SfException {
        // A name counts as an operation only when the default FinancialForce schemas have a schema
        // by that name.
        return FinancialForceSchemas.getDefault().hasSchema(name) ? new OperationDef(name) : null;
    }

    RequestContext createContext(OperationRequest request, RequestContext parent) {
        // The operation's parameters become the input record of the new context.
        RequestContext context = new RequestContext(new RequestOptions(connection, ScriptService.toRecord(request.getParams())));
        if (parent != null) {
            // A nested call takes over what its parent's context holds.
            context.inherit(parent);
        }
        return context;
    }

    void execute(RequestContext context, OperationDef operation) throws SfException {
        // Each script runs with the method GET.
        ScriptEngine.run(operation.getScriptName(), "GET", context);
    }
}
