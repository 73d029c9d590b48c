package CyroLor;

/**
 * A command that runs one action of SalesforceSoapAction.executeSoapAction on the objectname
 * input, with the command's inputs; the records are the action's results.
 */
abstract class SoapActionCommand implements SoapCall {
    private final String action;

    SoapActionCommand(String action) {
        this.action = action;
    }

    @Override
    public String getName() {
        return action;
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        new SalesforceSoapAction().runSoapAction(context, action, context.param("objectname"));
    }
}
