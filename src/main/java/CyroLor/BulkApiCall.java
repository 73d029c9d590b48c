package CyroLor;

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
            public void onResponse(RequestContext c) {
                // Each element at recordPath is completed as one record of the call.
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
    private static void readCsv(RequestContext context, String csv) throws SfException {
        for (RecordMap row : CsvUploadStream.records(csv, ',')) {
            for (String name : row.names()) {
                String value = row.get(name);
                // A null error value writes no error columns.
                if (name.equalsIgnoreCase("error") && value != null) {
                    // The error splits at the first colon: "X:a:b" gives code X and message "a:b".
                    // With no colon, the whole text is both code and message.
                    context.addOutput("errors_statuscode", value.contains(":") ? value.substring(0, value.indexOf(':')) : value);
                    context.addOutput("errors_message", value.contains(":") ? value.substring(value.indexOf(':') + 1) : value);
                } else if (!name.equalsIgnoreCase("error")) {
                    context.addOutput(name, value);
                }
            }
            context.markDone();
        }
    }
}
