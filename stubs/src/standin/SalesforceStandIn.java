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
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Listens on 127.0.0.1. SOAP calls arrive at /services/Soap/c/{version}; so far it answers login.
 */
public class SalesforceStandIn {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer server;
    private final Element org;
    private final Element user;

    private SalesforceStandIn(int port, String dataFile) throws Exception {
        org = parse(new File(dataFile).toURI().toString()).getDocumentElement();
        user = (Element) org.getElementsByTagName("user").item(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/Soap/", this::handleSoap);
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
        try (InputStream in = exchange.getRequestBody()) {
            Element body = firstChild(parse(in).getElementsByTagNameNS(SOAP_NS, "Body").item(0));
            String operation = body == null ? "" : body.getLocalName();
            // The path ends in the API version, and maybe the org id: /services/Soap/c/66.0/00D...
            String version = exchange.getRequestURI().getPath().split("/")[4];
            switch (operation) {
                case "login":
                    response = login(body, version);
                    break;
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
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
                + "\" xmlns:sf=\"urn:fault.enterprise.soap.sforce.com\" xmlns=\"urn:enterprise.soap.sforce.com\"><soapenv:Body>"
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
            throw new SoapFault("sf:INVALID_LOGIN", "INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
        }
        String orgId = org.getAttribute("id");
        String session = orgId + "!" + UUID.randomUUID().toString().replace("-", "");
        String base = "http://127.0.0.1:" + getPort() + "/services/Soap/";
        return "<loginResponse><result><metadataServerUrl>" + base + "m/" + version + "/" + orgId + "</metadataServerUrl>"
                + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
                + "<serverUrl>" + base + "c/" + version + "/" + orgId + "</serverUrl><sessionId>" + session + "</sessionId>"
                + "<userId>" + user.getAttribute("id") + "</userId></result></loginResponse>";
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

    private static class SoapFault extends Exception {
        final String code;

        SoapFault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
