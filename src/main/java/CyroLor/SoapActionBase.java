package CyroLor;

import java.util.Vector;

/**
 * The base of the SOAP operations: the request being served and the raw response of its last call.
 */
public abstract class SoapActionBase implements SoapResponseListener {
    protected RequestContext request;
    protected Vector responseParts;
    protected byte[] responseBytes;

    // Forgets the last response; with keepRequest the request being served stays.
    protected void init(boolean keepRequest) {
        // A fresh Vector each time, so the parts of an earlier response never mix into the next
        // one.
        responseParts = new Vector();
        responseBytes = null;
        // Without keepRequest the request is dropped along with the response.
        if (!keepRequest) {
            request = null;
        }
    }

    public abstract void executeSoapAction(RequestContext ctx, SoapCall2 soap, String actionType, String entity) throws SfException;

    /**
     * Runs an action of executeSoapAction on a new SoapCall2; the records are in ctx.getOutputs().
     * It logs in first, so that a refused login says so. SoapCall2 logs in again before it reports
     * INVALID_SESSION_ID, so then the action is run once more on the new session.
     */
    public void runSoapAction(RequestContext ctx, String actionType, String entity) throws SfException {
        ((ServiceContext) ctx.getAttribute("connection")).openSession();
        // The action runs at most twice; a second failure of any kind goes up as it is.
        try {
            executeSoapAction(ctx, new SoapCall2(ctx), actionType, entity);
        } catch (SfException e) {
            // Only a renewed session is worth a retry; every other error goes up unchanged.
            if (!ExceptionUtil.isSessionRenewed(e)) {
                throw e;
            }
            // This second run is not wrapped, so there is no loop of renewals.
            executeSoapAction(ctx, new SoapCall2(ctx), actionType, entity);
        }
    }

    // The status and headers of the last response of an action that sends its own SoapCall2.
    protected int responseCode;
    protected java.util.Hashtable responseHeaders;

    // The SOAP API endpoint of the context's session.
    protected String getEndpoint(RequestContext ctx) throws SfException {
        return ConnectionInfoProvider.forContext(ctx).endpoint().text(false);
    }
}
