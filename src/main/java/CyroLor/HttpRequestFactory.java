package CyroLor;

/**
 * Makes the HTTP requests of a context to the Bulk API (XML bodies, and the session in the
 * X-SFDC-Session header) and to the REST API.
 */
public class HttpRequestFactory {
    private final RequestContext context;

    public HttpRequestFactory(RequestContext context) {
        this.context = context;
    }

    public HttpRequest create(String url) throws SfException {
        HttpRequest request = new HttpRequest(context.getSettings(), ConfigParser.getConfig(context));
        request.setUrl(url);
        // Bulk API bodies are XML; a request of another type must set its own content type.
        request.setContentType("application/xml; charset=UTF-8");
        SalesforceSoapAction.configureSession(request, false);
        SalesforceSoapAction.addSessionHeader(context, request);
        return request;
    }

    // A request of the REST API: path under /services/data/v{APIVersion}/ of the session's
    // server, with the session as the bearer token.
    public HttpRequest createRest(String path) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        String session = connection.openSession();
        java.net.URI server = java.net.URI.create(connection.get("_serverurl"));
        HttpRequest request = new HttpRequest(context.getSettings(), ConfigParser.getConfig(context));
        request.setUrl(server.getScheme() + "://" + server.getRawAuthority() + "/services/data/v" + connection.get("apiversion") + "/" + path);
        request.setMimeType("application/json");
        SalesforceSoapAction.configureSession(request, true);
        request.setHeader("Authorization", "Bearer " + session);
        // So that the log shows "Authorization: ****" rather than the session.
        request.sensitiveHeaders().add("Authorization");
        return request;
    }
}
