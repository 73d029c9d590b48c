// The REST resources of the Salesforce stand-in under /services/data/v{version}/, read with the session as the bearer
// token: the body of a file, sobjects/{Object}/{id}/{field} of a base64 field, as raw bytes; and limits, the API requests
// that the stand-in has served (SOAP and REST) and the storage that its records and files take.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import org.w3c.dom.Element;

final class RestResources {
    private final Map<String, SObjectTable> tables;
    private final Predicate<String> isSession;
    private final AtomicInteger requests = new AtomicInteger();

    RestResources(Map<String, SObjectTable> tables, Predicate<String> isSession) {
        this.tables = tables;
        this.isSession = isSession;
    }

    // One more API request served.
    void count() {
        requests.incrementAndGet();
    }

    void handle(HttpExchange exchange) throws IOException {
        count();
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body;
        try {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!isSession.test(authorization.replaceFirst("^(Bearer|OAuth) ", ""))) {
                throw new HttpError(401, "INVALID_SESSION_ID", "Session expired or invalid");
            }
            // /services/data/v66.0/sobjects/Attachment/00P.../Body
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length == 8 && path[4].equals("sobjects") && exchange.getRequestMethod().equals("GET")) {
                body = blob(path[5], path[6], path[7]);
                type = "application/octet-stream";
            } else if (path.length == 5 && path[4].equals("limits")) {
                body = limits().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new HttpError(404, "NOT_FOUND", "The requested resource does not exist");
            }
        } catch (HttpError e) {
            status = e.status;
            body = ("[{\"message\":\"" + e.getMessage().replace("\"", "\\\"") + "\",\"errorCode\":\"" + e.code + "\"}]").getBytes(StandardCharsets.UTF_8);
        }
        reply(exchange, status, type, body);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Salesforce's daily API request allowance, and storage in MB: 2 KB a record, files by their size.
    private String limits() {
        long records = 0;
        long fileBytes = 0;
        for (SObjectTable table : tables.values()) {
            records += table.records.size();
            for (Element field : table.fields()) {
                for (Map<String, String> record : field.getAttribute("type").equals("base64") ? table.records : java.util.List.<Map<String, String>>of()) {
                    String value = record.get(field.getAttribute("name"));
                    fileBytes += value == null ? 0 : value.length() * 3L / 4;
                }
            }
        }
        // Fixed maxima, only three entries, and a request count running since start; Salesforce
        // lists many more limits, with the org's own maxima and DailyApiRequests over a rolling 24
        // hours.
        return "{" + limit("DailyApiRequests", 15000, requests.get()) + "," + limit("DataStorageMB", 5, megabytes(records * 2048))
                + "," + limit("FileStorageMB", 20, megabytes(fileBytes)) + "}";
    }

    private static String limit(String name, long max, long used) {
        return "\"" + name + "\":{\"Max\":" + max + ",\"Remaining\":" + Math.max(0, max - used) + "}";
    }

    private static long megabytes(long bytes) {
        return (bytes + (1 << 20) - 1) >> 20;
    }

    // The bytes of a base64 field of a record.
    private byte[] blob(String object, String id, String fieldName) throws HttpError {
        SObjectTable table = tables.get(SObjectTable.key(object));
        Map<String, String> record = table == null ? null : ContentOperations.find(table, id);
        Element field = table == null ? null : table.field(fieldName);
        if (record == null || field == null || !field.getAttribute("type").equals("base64") || record.get(field.getAttribute("name")) == null) {
            throw new HttpError(404, "NOT_FOUND", "The requested resource does not exist");
        }
        try {
            return ContentOperations.decode(record.get(field.getAttribute("name")));
        } catch (SalesforceStandIn.SoapFault e) {
            throw new HttpError(500, "UNKNOWN_EXCEPTION", e.getMessage());
        }
    }

    // An HTTP error status with the service's code for it, such as 404 NOT_FOUND.
    static final class HttpError extends Exception {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
