package CyroLor;

/**
 * Finds the endpoints of a context's connection from the server URL that login gave, such as
 * https://host/services/Soap/c/66.0/00D...: the Tooling API (Soap/T) when UseToolingAPI is set,
 * and the Metadata API (Soap/m) of the same version and org.
 */
final class ConnectionInfoProvider {
    private ConnectionInfoProvider() {
    }

    static EndpointInfo forContext(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        connection.openSession();
        String serverUrl = connection.get("_serverurl");
        String api = connection.getBoolean("usetoolingapi", false) ? "/Soap/T/" : "/Soap/c/";
        return new EndpointInfo(serverUrl.replace("/Soap/c/", api), serverUrl.replace("/Soap/c/", "/Soap/m/"));
    }
}
