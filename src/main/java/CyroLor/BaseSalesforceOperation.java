package CyroLor;

/**
 * The base of the operations that write to Salesforce.
 */
public abstract class BaseSalesforceOperation {
    // What every call that the operation makes starts from: the session and server URL.
    protected RecordMap defaultParameters;

    // Gets the session of the context's connection, logging in when it has none.
    protected void prepare(RequestContext context) throws SfException {
        defaultParameters = new RecordMap();
        ParamHelper.fillInto(context, defaultParameters);
    }
}
