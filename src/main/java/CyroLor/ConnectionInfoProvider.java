package CyroLor;

/**
 * Finds the endpoints of a context's connection from the server URL that login gave, such as
 * https://host/services/Soap/c/66.0/00D...: the Tooling API (Soap/T) when UseToolingAPI is set,
 * and the Metadata API (Soap/m) that login names, or else the one of the same version and org.
 */
final class ConnectionInfoProvider {
    private ConnectionInfoProvider() {
    }

    static EndpointInfo forContext(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        // The session is opened first because login sets the server URL read next.
        connection.openSession();
        String serverUrl = connection.get("_serverurl");
        String api = connection.getBoolean("usetoolingapi", false) ? "/Soap/T/" : "/Soap/c/";
        // Login gives the Metadata API's URL; an OAuth session has none, but the same org and version.
        String metadataUrl = connection.get("_metadataserverurl");
        // Example: .../Soap/c/66.0/... becomes .../Soap/T/66.0/... with UseToolingAPI. replace
        // changes every "/Soap/c/" in the URL.
        return new EndpointInfo(serverUrl.replace("/Soap/c/", api), SettingsUtil.isEmpty(metadataUrl) ? serverUrl.replace("/Soap/c/", "/Soap/m/") : metadataUrl);
    }
}
