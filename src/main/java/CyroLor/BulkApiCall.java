package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A call to the Bulk API (v1) at the job URL of the connection's server, with the session in the
 * X-SFDC-Session header: each record of the response (XML at a path, or the rows of a CSV
 * result) is given as a record of the call.
 */
abstract class BulkApiCall implements SoapCall {
    protected static void send(RequestContext context, String url, String method, String body, String contentType, String recordPath) throws SfException {
        HttpRequest request = new HttpRequestFactory(context).create(url);
        if (contentType != null) {
            request.setContentType(contentType);
        }
        request.setBody(body);
        read(context, request.send(method), recordPath);
    }

    // Gives each record of a response: the elements at recordPath of XML, or the rows of CSV when
    // recordPath is null.
    protected static void read(RequestContext context, String response, String recordPath) throws SfException {
        if (recordPath == null) {
            readCsv(context, response);
            return;
        }
        HttpCall http = new HttpCall(context);
        http.setListener(new SoapResponseListener() {
            @Override
            public void onRecords(ArrayList<RecordMap> records) {
            }

            @Override
            public void onResponse(RequestContext c) {
                c.markDone();
            }
        });
        http.process(response, null, recordPath, false);
    }

    protected static String url(RequestContext context, String... path) throws SfException {
        return ParamHelper.forConfig(context).builder().withIds(path).toXml(false);
    }

    // A result file of Id, Success, Created and Error, whose error reads STATUS_CODE:message, or
    // the rows of a batch's request under the names of its header.
    private static void readCsv(RequestContext context, String csv) {
        List<List<String>> rows = csvRows(csv);
        for (int r = 1; r < rows.size(); r++) {
            for (int i = 0; i < rows.get(0).size() && i < rows.get(r).size(); i++) {
                String name = rows.get(0).get(i);
                String value = rows.get(r).get(i);
                if (name.equalsIgnoreCase("error") && !value.isEmpty()) {
                    context.addOutput("errors_statuscode", value.contains(":") ? value.substring(0, value.indexOf(':')) : value);
                    context.addOutput("errors_message", value.contains(":") ? value.substring(value.indexOf(':') + 1) : value);
                } else if (!name.equalsIgnoreCase("error")) {
                    context.addOutput(name, value);
                }
            }
            context.markDone();
        }
    }

    private static List<List<String>> csvRows(String csv) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted && c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                cell.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (!quoted && (c == '\n' || c == '\r')) {
                if (c == '\n' && (cell.length() > 0 || !row.isEmpty())) {
                    row.add(cell.toString());
                    rows.add(row);
                    row = new ArrayList<String>();
                    cell.setLength(0);
                }
            } else {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }
}
