package CyroLor;

/**
 * An operation that a request runs on its connection outside the SQL path, such as the reset of
 * an OAuth token that the server refused: request is that request, serviceContext its
 * connection, context the connection's log.
 */
public abstract class BaseOperation {
    protected RequestContext request;
    protected Object serviceContext;
    protected MessageLogger context;

    public Result run(RequestContext request) throws SfException {
        this.request = request;
        serviceContext = request.getAttribute("connection");
        // A connection that is not a ServiceContext fails here, before execute and outside the
        // wrapping below.
        context = ((ServiceContext) serviceContext).getLogger();
        try {
            return execute();
        } catch (Exception e) {
            // execute may throw anything; it leaves run only through ExceptionUtil.wrap, to fit
            // throws SfException.
            throw ExceptionUtil.wrap(e);
        }
    }

    // The first of the steps that sign the connection in; null when there are none.
    protected Step firstStep() throws SfException {
        OAuthHandler handler = ((ServiceContext) serviceContext).getOAuthHandler();
        return handler == null ? null : handler.firstStep();
    }

    public abstract Result execute() throws Exception;
}
