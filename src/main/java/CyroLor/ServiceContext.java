package CyroLor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The live connection behind the settings: it opens the Salesforce session and keeps its id and
 * server URL in the settings "_sessionid" and "_serverurl", where the SOAP calls read them.
 */
public class ServiceContext extends ConnectionSettings2 {
    public ServiceContext(Map<String, Object> values) {
        super(values);
    }

    /**
     * Logs in once and returns the session id. AuthScheme=Basic sends SOAP login with the
     * password followed by the security token; any other scheme takes OAuthAccessToken as the
     * session, as InitiateOAuth=OFF asks.
     */
    public synchronized String openSession() throws SfException {
        String session = get("_sessionid");
        if (!SettingsUtil.isEmpty(session)) {
            return session;
        }
        String version = get("apiversion");
        String loginUrl = get("loginurl");
        if (SettingsUtil.isEmpty(loginUrl)) {
            loginUrl = getBoolean("usesandbox", false) ? "https://test.salesforce.com" : "https://login.salesforce.com";
        }
        // A bare host gets the SOAP path of the API version.
        if (!loginUrl.contains("/services/")) {
            loginUrl = loginUrl.replaceAll("/+$", "") + "/services/Soap/c/" + version;
        }

        if (!"basic".equalsIgnoreCase(get("authscheme"))) {
            session = get("oauthaccesstoken");
            // With InitiateOAuth REFRESH or GETANDREFRESH the connection gets a token itself.
            if (SettingsUtil.isEmpty(session) && getOAuthHandler() != null) {
                session = getOAuthHandler().signIn();
            }
            if (SettingsUtil.isEmpty(session)) {
                throw new SfException("login", "No OAuthAccessToken is set. With AuthScheme=" + get("authscheme") + " give OAuthAccessToken, or connect with AuthScheme=Basic, User, Password and SecurityToken.");
            }
            URI login = URI.create(loginUrl);
            put("_serverurl", login.getScheme() + "://" + login.getRawAuthority() + "/services/Soap/c/" + version);
            put("_sessionid", session);
            return session;
        }

        String user = get("user");
        if (SettingsUtil.isEmpty(user) || SettingsUtil.isEmpty(get("password"))) {
            throw new SfException("login", "AuthScheme=Basic needs User and Password.");
        }
        String password = get("password") + (SettingsUtil.isEmpty(get("securitytoken")) ? "" : get("securitytoken"));
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<login xmlns=\"urn:enterprise.soap.sforce.com\"><username>" + SettingsUtil.escapeXml(user) + "</username>"
                + "<password>" + SettingsUtil.escapeXml(password) + "</password></login></soapenv:Body></soapenv:Envelope>";
        Document result = postSoap(loginUrl, "login", envelope);
        put("_serverurl", textOf(result, "serverUrl"));
        put("_metadataserverurl", textOf(result, "metadataServerUrl"));
        put("_sessionid", textOf(result, "sessionId"));
        put("_sandbox", textOf(result, "sandbox"));
        return get("_sessionid");
    }

    /**
     * Posts one SOAP envelope and returns the response document. A SOAP fault becomes an
     * SfException with the server's faultstring.
     */
    private Document postSoap(String url, String action, String envelope) throws SfException {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            int timeout = Integer.parseInt(get("timeout") == null ? "60" : get("timeout").trim()) * 1000;
            http.setConnectTimeout(timeout);
            http.setReadTimeout(timeout);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            http.setRequestProperty("SOAPAction", action);
            try (OutputStream out = http.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int status = http.getResponseCode();
            InputStream body = status < 400 ? http.getInputStream() : http.getErrorStream();
            Document response = null;
            if (body != null) {
                try (InputStream in = body) {
                    response = HttpCall.responseFactory().newDocumentBuilder().parse(in);
                }
            }
            String fault = response == null ? null : textOf(response, "faultstring");
            if (fault != null) {
                throw new SfException(action, fault);
            }
            if (status >= 400 || response == null) {
                throw new SfException(action, "HTTP " + status + " from " + url + ": " + http.getResponseMessage());
            }
            return response;
        } catch (SfException e) {
            throw e;
        } catch (Exception e) {
            SfException error = new SfException(action, "Could not reach " + url + ": " + e);
            error.initCause(e);
            throw error;
        }
    }

    private static String textOf(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    // Members for the SOQL push-down: the fields of the objects that the connection has listed,
    // by object name in any case.

    private final Map<String, ColumnSet> columnSets = new java.util.Hashtable<String, ColumnSet>();

    public void putColumnSet(String table, ColumnSet columns) {
        columnSets.put(table.toLowerCase(), columns);
    }

    // Null when the object's fields have not been listed.
    public ColumnSet getColumnSet(String table) {
        return table == null ? null : columnSets.get(table.toLowerCase());
    }

    // Members for the writes: the connection's local store and its open Bulk jobs.

    private SforceConnection store;
    private final JobCache jobCache = new JobCache();

    public synchronized SforceConnection getConnection() {
        if (store == null) {
            store = new SforceConnection();
        }
        return store;
    }

    JobCache getJobCache() {
        return jobCache;
    }

    // Members for the procedures with their own code.

    /**
     * A Readonly connection refuses an operation that writes: one whose script gives it a
     * ConstraintType (insert, update, delete, upsert or createschema), a write of rows (insert,
     * update, delete, upsert) or a table's CREATE, ALTER or DROP.
     */
    public void checkConstraint(String constraintType, String action) throws SfException {
        if (getBoolean("Readonly", false) && !SettingsUtil.isEmpty(constraintType)) {
            throw new SfException(Messages.format("The connection is read-only (Readonly=true): {0} would {1}.", action, constraintType), "25006", 0);
        }
    }

    private OAuthHandler oauthHandler;

    // The keeper of the connection's OAuth tokens; null when it does not sign in with OAuth.
    public synchronized OAuthHandler getOAuthHandler() throws SfException {
        if (oauthHandler == null && SalesforceSoapAction.usesOAuth(this)) {
            // A user authorized the tokens of these schemes in a browser, which called back.
            boolean callback = SettingsUtil.containsIgnoreCase(new String[] {"OAuth", "OAuthPKCE"}, get("AuthScheme"), true);
            oauthHandler = callback ? new OAuthCallbackHandler(this) : new OAuthHandler(this);
        }
        return oauthHandler;
    }

    // Forgets the fields of a table that were listed (all tables when null), so the next use
    // describes it again.
    public void clearColumnSets(String table) {
        if (table == null) {
            columnSets.clear();
        } else {
            columnSets.remove(table.toLowerCase());
        }
    }
}
