package CyroLor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The base of the operations that call the Salesforce Metadata API: the calls go to the metadata
 * endpoint that login names, in its namespace and with its SessionHeader, and each result of the
 * response is a record. A result with errors fails the call with their status codes and messages.
 */
public abstract class MetadataSoapAction extends SalesforceSoapAction implements SoapCall {
    static final String NAMESPACE = "http://soap.sforce.com/2006/04/metadata";

    // The elements of the call that runSoapAction sends next.
    private String body;
    // The whole response of the last call, for results that are more than one record.
    protected String response;

    @Override
    public void executeSoapAction(RequestContext ctx, SoapCall2 soap, String actionType, String entity) throws SfException {
        // Cleared so that an error left by an earlier call is not thrown for this one.
        pendingError = null;
        throwsOnError = true;
        soap.setTargetNamespace(NAMESPACE);
        soap.setOperationName(actionType);
        soap.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // body goes in as raw XML; callers escape its values, as elementsXml does for fullName.
        soap.addRawElement(body);
        // The {0} is kept as written; this text is not passed through Messages.format.
        soap.setHeaderXml("<SessionHeader xmlns=\"" + NAMESPACE + "\"><sessionId>{0}</sessionId></SessionHeader>");
        // Buffered so that response holds the whole reply for results of more than one record.
        soap.setBufferResponse(true);
        soap.send();
        response = soap.getResponse();
        HttpCall http = new HttpCall(ctx);
        http.setListener(this);
        // The path follows the operation: deploy reads /Envelope/Body/deployResponse/result.
        http.process(response, null, "/Envelope/Body/" + actionType + "Response/result", false);
        // Errors the listener met are thrown only after every result has been read.
        if (pendingError != null) {
            throw pendingError;
        }
    }

    // Calls action with the body's elements and returns its results.
    protected List<RecordMap> call(RequestContext c, String action, String body) throws SfException {
        request = c;
        this.body = body;
        // A fresh record with the same connection, so the outputs returned are this call's alone.
        RequestContext call = new RequestContext(new RequestOptions(c.getAttribute("connection"), new RecordMap()));
        call.inherit(c);
        runSoapAction(call, action, null);
        return call.getOutputs();
    }

    // The result of an asynchronous job (deploy, retrieve) once it is done: the check runs each
    // second, for as long as the connection's Timeout allows.
    protected RecordMap await(RequestContext c, String check, String id, String include) throws SfException {
        ServiceContext connection = c.getAttribute("connection");
        // Timeout is in seconds, multiplied as a long: the default 60 gives 60000 ms.
        long end = System.currentTimeMillis() + connection.getIntProperty("Timeout", 60) * 1000L;
        while (true) {
            // get(0) throws when the check returns no result.
            RecordMap result = call(c, check, "<asyncProcessId>" + SettingsUtil.escapeXml(id) + "</asyncProcessId>" + include).get(0);
            if (SettingsUtil.toBoolean(result.get("done"), false)) {
                return result;
            }
            // The check runs before the deadline test, so even Timeout 0 makes one check, and a
            // job done at the deadline is still returned.
            if (System.currentTimeMillis() > end) {
                throw new SfException(getName(), Messages.format("The job {0} is not done after the connection's Timeout; its state is {1}.", id, result.get("status")));
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that callers can still see it.
                Thread.currentThread().interrupt();
                throw ExceptionUtil.wrap(e);
            }
        }
    }

    // A component of createMetadata or updateMetadata, its elements in the order of the WSDL,
    // which is the order of their names.
    static String metadataXml(String type, String fullName, Map<String, String> elements) {
        return "<metadata xsi:type=\"" + type + "\">" + elementsXml(fullName, elements) + "</metadata>";
    }

    // fullName and then the elements, whose values are XML already.
    static String elementsXml(String fullName, Map<String, String> elements) {
        StringBuilder xml = new StringBuilder("<fullName>" + SettingsUtil.escapeXml(fullName) + "</fullName>");
        // A sorted copy, in case-sensitive name order; the caller's map keeps its order.
        for (Map.Entry<String, String> element : new TreeMap<String, String>(elements).entrySet()) {
            // Keys become element names as they are; only fullName is escaped here.
            xml.append('<').append(element.getKey()).append('>').append(element.getValue()).append("</").append(element.getKey()).append('>');
        }
        return xml.toString();
    }

    /**
     * The CustomField of the column at index of CREATE or ALTER TABLE. Salesforce's numbers are
     * fixed-point: an integer type has no decimals and a floating one two, unless a scale is
     * given; text longer than 255 characters is a long text area.
     */
    static Map<String, String> columnElements(RequestContext c, int index) throws SfException {
        String name = c.param("ColumnName", index);
        String sqlType = c.param("DataType", index);
        String size = c.param("ColumnSize", index);
        String scale = c.param("NumericScale", index);
        Map<String, String> elements = new TreeMap<String, String>();
        // Escaped because the label comes from the user's column name.
        elements.put("label", SettingsUtil.escapeXml(label(name)));
        // A null DataType falls to default and fails; the names match case-sensitively, so
        // "varchar" fails too.
        switch (sqlType == null ? "" : sqlType) {
            case "VARCHAR": case "NVARCHAR": case "CHAR": case "NCHAR": case "TEXT": case "STRING": case "LONGVARCHAR":
                // Without a size the length is 255; 300 gives a LongTextArea of length 300 with
                // three visible lines, while 255 stays Text.
                int length = SettingsUtil.toInt(size, 255);
                elements.put("type", length > 255 ? "LongTextArea" : "Text");
                elements.put("length", String.valueOf(length));
                if (length > 255) {
                    elements.put("visibleLines", "3");
                }
                break;
            case "INT": case "INTEGER": case "SMALLINT": case "TINYINT": case "BIGINT": case "LONG":
            case "DECIMAL": case "NUMERIC": case "DOUBLE": case "FLOAT": case "REAL":
                // Only these three default to two decimals; DECIMAL without a scale gets none.
                boolean floating = sqlType.equals("DOUBLE") || sqlType.equals("FLOAT") || sqlType.equals("REAL");
                elements.put("type", "Number");
                // 18 digits when the column gives no size.
                elements.put("precision", String.valueOf(SettingsUtil.toInt(size, 18)));
                elements.put("scale", String.valueOf(SettingsUtil.toInt(scale, floating ? 2 : 0)));
                break;
            case "BOOLEAN": case "BIT":
                // A checkbox is never empty, so it needs its default and cannot be required.
                elements.put("type", "Checkbox");
                elements.put("defaultValue", "false");
                return elements;
            case "DATE":
                elements.put("type", "Date");
                break;
            case "DATETIME": case "TIMESTAMP":
                elements.put("type", "DateTime");
                break;
            case "TIME":
                elements.put("type", "Time");
                break;
            default:
                throw ErrorFactory.invalidInput(Messages.format("The column {0} has the type {1}, which no Salesforce field has.", name, sqlType));
        }
        // A missing IsNullable counts as nullable, so required is set only for an explicit false.
        if (!SettingsUtil.toBoolean(c.param("IsNullable", index), true)) {
            elements.put("required", "true");
        }
        return elements;
    }

    // Budget__c is labelled Budget, Due_Date__c Due Date.
    static String label(String name) {
        // Only a trailing __c is dropped; other double underscores become two spaces, so A__b is
        // "A  b".
        return name.replaceAll("__c$", "").replace('_', ' ');
    }

    // The ServiceError of a failed call, with what the operation was doing.
    static SfException failed(String what, SfException e) {
        // The message reads "what failed: " followed by the original message.
        return ExceptionUtil.withMessage(e, Messages.format("{0} failed: {1}", what, e.getMessage()));
    }

    // The value of an input that the operation cannot do without.
    static String required(RequestContext c, String input) throws SfException {
        SettingsUtil.check(c.param(input), Messages.format("The '{0}' input attribute must be specified.", input));
        return c.param(input);
    }

    static byte[] readFile(String path) throws SfException {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            // The message holds the IOException's toString, its class name included.
            throw ExceptionUtil.withMessage(ExceptionUtil.wrap(e), Messages.format("Could not read the file {0}: {1}", path, e));
        }
    }

    // Writes the file, and the folders it needs; returns its absolute path.
    static String writeFile(File file, byte[] data) throws SfException {
        try {
            // Made absolute first, because a bare file name has no parent and would give null.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            // An existing file is truncated and replaced.
            Files.write(file.toPath(), data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw ExceptionUtil.withMessage(ExceptionUtil.wrap(e), Messages.format("Could not write the file {0}: {1}", file, e));
        }
    }
}
