package CyroLor;

/**
 * Makes the HTTP requests of a context to the Bulk API: XML bodies, and the session in the
 * X-SFDC-Session header.
 */
public class HttpRequestFactory {
    private final RequestContext context;

    public HttpRequestFactory(RequestContext context) {
        this.context = context;
    }

    public HttpRequest create(String url) throws SfException {
        HttpRequest request = new HttpRequest(context.getSettings(), ConfigParser.getConfig(context));
        request.setUrl(url);
        request.setContentType("application/xml; charset=UTF-8");
        SalesforceSoapAction.configureSession(request, false);
        SalesforceSoapAction.addSessionHeader(context, request);
        return request;
    }
}
