// Stand-in for the Salesforce APIs that the driver calls, so that it runs and is tested without an org.
// It is not the real service: it does the same work on the tables of its data file, in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Listens on 127.0.0.1. SOAP calls arrive at /services/Soap/c/{version}[/{orgId}]; it answers login, describeGlobal,
 * describeSObject, describeSObjects, query, queryMore and queryAll of the enterprise API; the files beside it serve the
 * other calls (ContentOperations, LeadOperations, UserOperations, DescribeExtras) and the REST and OAuth resources.
 */
public class SalesforceStandIn {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Set<String> SESSION_CALLS = Set.of("describeGlobal", "describeSObject", "describeSObjects", "query", "queryMore", "queryAll");
    // The order of the elements in the WSDL's Field type.
    private static final List<String> FIELD_ELEMENTS = List.of("calculated", "cascadeDelete", "createable", "custom", "externalId", "filterable", "groupable", "idLookup",
            "label", "length", "name", "nillable", "precision", "referenceTo", "relationshipName", "scale", "soapType", "sortable", "type", "updateable");
    private static final int DEFAULT_BATCH_SIZE = 500;

    private final HttpServer server;
    private final Element org;
    private final Element user;
    // Keyed by the lower-case name, in the order of the data file.
    private final Map<String, SObjectTable> tables = new LinkedHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    // What is left of each query that has more rows than one batch; the locator is its key, '-', and the next row.
    private final Map<String, Cursor> cursors = new ConcurrentHashMap<>();
    private final AtomicInteger cursorCount = new AtomicInteger();
    private final MetadataOperations metadata;
    private final DmlOperations dml = new DmlOperations(tables);
    private final RestResources rest;

    private SalesforceStandIn(int port, String dataFile) throws Exception {
        org = parse(new File(dataFile).toURI().toString()).getDocumentElement();
        user = (Element) org.getElementsByTagName("user").item(0);
        NodeList objects = org.getElementsByTagName("object");
        for (int i = 0; i < objects.getLength(); i++) {
            SObjectTable table = new SObjectTable((Element) objects.item(i));
            tables.put(SObjectTable.key(table.name), table);
        }
        metadata = new MetadataOperations(org, tables);
        // Replies go out at once (TCP_NODELAY): a Bulk client polls with many small requests.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/Soap/", this::handleSoap);
        rest = new RestResources(tables, this::isSession);
        BulkOperations bulk = new BulkOperations(tables, dml, this::isSession, user.getAttribute("id"));
        server.setExecutor(bulk.executor());
        server.createContext("/services/async/", bulk::handleAsync);
        // One context serves the REST reads and the Bulk 2.0 jobs: the jobs live under /jobs/.
        server.createContext("/services/data/", exchange -> {
            if (exchange.getRequestURI().getPath().contains("/jobs/")) {
                bulk.handleData(exchange);
            } else {
                rest.handle(exchange);
            }
        });
        server.createContext("/services/oauth2/", new OAuthServer(org, sessions, this::getPort)::handle);
        server.createContext("/license/", LicenseServerStandIn::refuse);
    }

    /**
     * Starts the stand-in on the port (0 picks a free one) with the seed data of dataFile.
     */
    public static SalesforceStandIn start(int port, String dataFile) throws Exception {
        SalesforceStandIn standIn = new SalesforceStandIn(port, dataFile);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every SOQL text that query and queryAll received, in order, so that tests can check what the driver sent.
     */
    public List<String> getQueries() {
        synchronized (queries) {
            return new ArrayList<>(queries);
        }
    }

    public void clearQueries() {
        queries.clear();
    }

    // The write calls that were made, as operation:rows (create:200), in order.
    public List<String> getWrites() {
        return dml.calls();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        SalesforceStandIn standIn = start(port, args.length > 1 ? args[1] : "stubs/org.xml");
        System.out.println("Salesforce stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0");
    }

    private static Document parse(Object source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return source instanceof InputStream ? factory.newDocumentBuilder().parse((InputStream) source) : factory.newDocumentBuilder().parse((String) source);
    }

    private void handleSoap(HttpExchange exchange) throws IOException {
        String response;
        int status = 200;
        rest.count();
        try (InputStream in = exchange.getRequestBody()) {
            Document request = parse(in);
            Element header = (Element) request.getElementsByTagNameNS(SOAP_NS, "Header").item(0);
            Element body = firstChild(request.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
            String operation = body == null ? "" : body.getLocalName();
            // The path ends in the API version, and maybe the org id: /services/Soap/c/66.0/00D...
            String version = exchange.getRequestURI().getPath().split("/")[4];
            if (SESSION_CALLS.contains(operation)) {
                checkSession(header);
            }
            switch (operation) {
                case "login":
                    response = login(body, version);
                    break;
                case "describeGlobal":
                    response = describeGlobal();
                    break;
                case "describeSObject":
                case "describeSObjects":
                    response = describeSObjects(operation, body);
                    break;
                case "query":
                case "queryAll":
                    response = query(operation, body, header);
                    break;
                case "queryMore":
                    response = queryMore(body, header);
                    break;
                case "createMetadata":
                case "updateMetadata":
                case "deleteMetadata":
                case "deploy":
                case "checkDeployStatus":
                case "retrieve":
                case "checkRetrieveStatus":
                    checkSession(header);
                    response = metadata.answer(operation, body, version);
                    break;
                case "create":
                    // Files are made as the file procedures need them: a version brings its document.
                    if (ContentOperations.isFileCreate(body)) {
                        checkSession(header);
                        response = ContentOperations.create(body, tables, user.getAttribute("id"));
                        break;
                    }
                case "update":
                case "upsert":
                case "delete":
                case "undelete":
                case "merge":
                case "getDeleted":
                case "getUpdated":
                    checkSession(header);
                    response = dml.answer(operation, body, header, user.getAttribute("id"));
                    break;
                case "convertLead": checkSession(header); response = LeadOperations.convertLead(body, tables, user.getAttribute("id")); break;
                case "getUserInfo": checkSession(header); response = UserOperations.getUserInfo(org, user, tables); break;
                default:
                    throw new SoapFault("soapenv:Client", "No operation available for request {urn:enterprise.soap.sforce.com}" + operation);
            }
        } catch (SoapFault fault) {
            status = 500;
            response = "<soapenv:Fault><faultcode>" + fault.code + "</faultcode><faultstring>" + escape(fault.getMessage()) + "</faultstring></soapenv:Fault>";
        } catch (Exception e) {
            status = 500;
            response = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>";
        }
        // sf: is the fault namespace in a fault, and the namespace of the sObjects' fields otherwise.
        String sf = status == 200 ? "urn:sobject.enterprise.soap.sforce.com" : "urn:fault.enterprise.soap.sforce.com";
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
                + "\" xmlns:sf=\"" + sf + "\" xmlns=\"urn:enterprise.soap.sforce.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
                + response + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The password is the user's password followed by the security token.
    private String login(Element request, String version) throws SoapFault {
        String username = childText(request, "username");
        String password = childText(request, "password");
        if (!user.getAttribute("username").equalsIgnoreCase(username)
                || !(user.getAttribute("password") + user.getAttribute("securityToken")).equals(password)) {
            // Failed attempts are not counted, so the user is never locked out as Salesforce can
            // lock one out after repeated failures.
            throw fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
        }
        String orgId = org.getAttribute("id");
        String session = orgId + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        logins.incrementAndGet();
        String base = "http://127.0.0.1:" + getPort() + "/services/Soap/";
        // The result has no userInfo element, which Salesforce's login result carries, and its
        // URLs are http, not https.
        return "<loginResponse><result><metadataServerUrl>" + base + "m/" + version + "/" + orgId + "</metadataServerUrl>"
                + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
                + "<serverUrl>" + base + "c/" + version + "/" + orgId + "</serverUrl><sessionId>" + session + "</sessionId>"
                + "<userId>" + user.getAttribute("id") + "</userId></result></loginResponse>";
    }

    // A session that login issued, or the access token of the data file's user, which OAuth gives the driver.
    private void checkSession(Element header) throws SoapFault {
        String session = header == null ? "" : childText(header, "sessionId").trim();
        if (!isSession(session)) {
            throw fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
        }
    }

    private boolean isSession(String session) {
        String token = user.getAttribute("accessToken");
        return sessions.contains(session) || (token.length() > 0 && token.equals(session));
    }

    private SObjectTable table(String name) throws SoapFault {
        SObjectTable table = tables.get(SObjectTable.key(name.trim()));
        if (table == null) {
            throw fault("INVALID_TYPE", "sObject type '" + name.trim() + "' is not supported.");
        }
        return table;
    }

    private String describeGlobal() {
        StringBuilder xml = new StringBuilder("<describeGlobalResponse><result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
        for (SObjectTable table : tables.values()) {
            xml.append("<sobjects>");
            describe(xml, table, false);
            xml.append("</sobjects>");
        }
        return xml.append("</result></describeGlobalResponse>").toString();
    }

    // describeSObject names one sObjectType and describeSObjects several; each gets a result.
    private String describeSObjects(String operation, Element request) throws SoapFault {
        NodeList types = request.getElementsByTagNameNS("*", "sObjectType");
        if (types.getLength() == 0) {
            throw fault("INVALID_TYPE", "sObject type '' is not supported.");
        }
        StringBuilder xml = new StringBuilder("<" + operation + "Response>");
        for (int i = 0; i < types.getLength(); i++) {
            xml.append("<result>");
            DescribeExtras.childRelationships(xml, table(types.item(i).getTextContent()), tables);
            describe(xml, table(types.item(i).getTextContent()), true);
            xml.append("</result>");
        }
        return xml.append("</").append(operation).append("Response>").toString();
    }

    // The elements in the WSDL's order; the fields go between deletable and keyPrefix.
    private static void describe(StringBuilder xml, SObjectTable table, boolean withFields) {
        // Salesforce's describe results carry many more elements, such as activateable and
        // layoutable, than the ones written here.
        for (String name : List.of("createable", "custom", "deletable")) {
            element(xml, name, table.attribute(name));
        }
        for (Element field : withFields ? table.fields() : List.<Element>of()) {
            xml.append("<fields>");
            for (String name : FIELD_ELEMENTS) {
                String value = name.equals("soapType") ? SObjectTable.soapType(field.getAttribute("type")) : SObjectTable.attribute(field, name);
                if (name.equals("referenceTo") || name.equals("relationshipName")) {
                    // Repeated for each object a reference may point to; left out when the field is no reference.
                    for (String item : value.isEmpty() ? new String[0] : value.split(",")) {
                        element(xml, name, item.trim());
                    }
                } else {
                    element(xml, name, value);
                }
                DescribeExtras.afterFieldElement(xml, field, name);
            }
            xml.append("</fields>");
        }
        for (String name : List.of("keyPrefix", "label", "labelPlural", "name", "queryable", "updateable")) {
            element(xml, name, table.attribute(name));
        }
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private String query(String operation, Element request, Element header) throws SoapFault {
        String soql = childText(request, "queryString");
        queries.add(soql);
        Soql query = Soql.parse(soql, tables);
        // The data file has one user, and every session is that user's.
        List<Map<String, String>> rows = query.run(operation.equals("queryAll"), user.getAttribute("id"));
        if (query.count) {
            return "<" + operation + "Response><result><done>true</done><queryLocator xsi:nil=\"true\"/><size>" + rows.size()
                    + "</size></result></" + operation + "Response>";
        }
        Cursor cursor = new Cursor(query.recordType(), query.columns, rows, batchSize(header, DEFAULT_BATCH_SIZE));
        String key = String.format("01g%012dAAA", cursorCount.incrementAndGet());
        cursors.put(key, cursor);
        return page(operation, key, cursor, 0, cursor.batchSize);
    }

    private String queryMore(Element request, Element header) throws SoapFault {
        String locator = childText(request, "queryLocator").trim();
        int dash = locator.lastIndexOf('-');
        Cursor cursor = dash < 0 ? null : cursors.get(locator.substring(0, dash));
        int from = -1;
        try {
            from = Integer.parseInt(locator.substring(dash + 1));
        } catch (NumberFormatException e) {
            // left at -1: not a locator this stand-in gave
        }
        if (cursor == null || from < 0 || from >= cursor.rows.size()) {
            throw fault("INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        return page("queryMore", locator.substring(0, dash), cursor, from, batchSize(header, cursor.batchSize));
    }

    // One batch of rows from 'from'; size is the count of all rows, and the locator leads to the next batch.
    private String page(String operation, String key, Cursor cursor, int from, int batchSize) {
        int to = Math.min(cursor.rows.size(), from + batchSize);
        boolean done = to == cursor.rows.size();
        StringBuilder xml = new StringBuilder("<" + operation + "Response><result><done>" + done + "</done>");
        if (done) {
            cursors.remove(key);
            xml.append("<queryLocator xsi:nil=\"true\"/>");
        } else {
            xml.append("<queryLocator>").append(key).append('-').append(to).append("</queryLocator>");
        }
        for (Map<String, String> row : cursor.rows.subList(from, to)) {
            xml.append("<records xsi:type=\"sf:").append(cursor.object).append("\">");
            for (String name : cursor.columns) {
                String value = row.get(name);
                xml.append(value == null ? "<sf:" + name + " xsi:nil=\"true\"/>" : "<sf:" + name + ">" + escape(value) + "</sf:" + name + ">");
            }
            xml.append("</records>");
        }
        return xml.append("<size>").append(cursor.rows.size()).append("</size></result></").append(operation).append("Response>").toString();
    }

    // The QueryOptions header's batchSize; Salesforce keeps it within 200..2000, the stand-in takes any from 1 so tests can page.
    private static int batchSize(Element header, int otherwise) {
        try {
            int size = Integer.parseInt(header == null ? "" : childText(header, "batchSize").trim());
            return size < 1 ? otherwise : Math.min(size, 2000);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Element firstChild(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        Node node = parent.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static SoapFault fault(String code, String message) {
        return new SoapFault("sf:" + code, code + ": " + message);
    }

    private static final class Cursor {
        final String object;
        final List<String> columns;
        final List<Map<String, String>> rows;
        final int batchSize;

        Cursor(String object, List<String> columns, List<Map<String, String>> rows, int batchSize) {
            this.object = object;
            this.columns = columns;
            this.rows = rows;
            this.batchSize = batchSize;
        }
    }

    static class SoapFault extends Exception {
        final String code;

        SoapFault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // The logins that succeeded, so that tests can tell a reused session from a new one.
    private final AtomicInteger logins = new AtomicInteger();

    public int getLogins() {
        return logins.get();
    }
}
