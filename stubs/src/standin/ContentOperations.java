// SOAP create of the Salesforce stand-in, for the records that the driver's file procedures and ConvertLead make: the
// sObjects of a request become records of their tables, with what Salesforce fills in itself. A ContentVersion makes its
// ContentDocument and links it to its owner; a file's body (Attachment.Body, Document.Body, ContentVersion.VersionData) is
// kept as its Base64 text and its size noted.
package standin;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ContentOperations {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final AtomicLong NEXT_ID = new AtomicLong(500000);

    private ContentOperations() {
    }

    /**
     * create: one result per sObjects element, in order; a record that cannot be made gets its errors and the others are
     * made all the same.
     */
    // Whether a create makes files: ContentVersion, ContentDocumentLink, Attachment or Document records.
    static boolean isFileCreate(Element request) {
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getLocalName().equals("sObjects")) {
                String type = ((Element) n).getAttributeNS(XSI, "type");
                return List.of("contentversion", "contentdocumentlink", "attachment", "document")
                        .contains(type.substring(type.indexOf(':') + 1).toLowerCase(Locale.ROOT));
            }
        }
        return false;
    }

    /**
     * No limit on the number of sObjects and no AllOrNoneHeader here; Salesforce refuses more than
     * 200 records in one create and, with AllOrNone, rolls back every record when one fails.
     */
    static String create(Element request, Map<String, SObjectTable> tables, String userId) {
        StringBuilder xml = new StringBuilder("<createResponse>");
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !((Element) n).getLocalName().equals("sObjects")) {
                continue;
            }
            Element sObject = (Element) n;
            String type = sObject.getAttributeNS(XSI, "type");
            Map<String, String> values = new LinkedHashMap<>();
            for (Node f = sObject.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (f instanceof Element && !((Element) f).getLocalName().equals("fieldsToNull")) {
                    values.put(((Element) f).getLocalName(), f.getTextContent());
                }
            }
            try {
                SObjectTable table = tables.get(SObjectTable.key(type.substring(type.indexOf(':') + 1)));
                if (table == null) {
                    throw SalesforceStandIn.fault("INVALID_TYPE", "sObject type '" + type + "' is not supported.");
                }
                String id = insert(table, values, tables, userId);
                xml.append("<result><id>").append(id).append("</id><success>true</success></result>");
            } catch (SalesforceStandIn.SoapFault fault) {
                xml.append("<result>").append(errors(fault)).append("<id xsi:nil=\"true\"/><success>false</success></result>");
            }
        }
        return xml.append("</createResponse>").toString();
    }

    // The errors element of a failed record: the fault's code and its message after the code.
    static String errors(SalesforceStandIn.SoapFault fault) {
        String code = fault.code.substring(fault.code.indexOf(':') + 1);
        String message = fault.getMessage().startsWith(code + ": ") ? fault.getMessage().substring(code.length() + 2) : fault.getMessage();
        return "<errors><message>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</message><statusCode>" + code + "</statusCode></errors>";
    }

    /**
     * Makes a record of the table from the values (field name to text) and returns its id. Fields that cannot be
     * written, required fields left out and references to records that are not there fault as Salesforce does.
     */
    static String insert(SObjectTable table, Map<String, String> values, Map<String, SObjectTable> tables, String userId) throws SalesforceStandIn.SoapFault {
        if (!"true".equals(table.attribute("createable"))) {
            throw SalesforceStandIn.fault("INVALID_TYPE_FOR_OPERATION", "entity type cannot be inserted: " + table.name);
        }
        Map<String, String> record = new LinkedHashMap<>();
        for (Element field : table.fields()) {
            record.put(field.getAttribute("name"), field.getAttribute("type").equals("boolean") ? "false" : null);
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            Element field = table.field(value.getKey());
            if (field == null) {
                throw SalesforceStandIn.fault("INVALID_FIELD", "No such column '" + value.getKey() + "' on sobject of type " + table.name);
            }
            if (!"true".equals(SObjectTable.attribute(field, "createable"))) {
                throw SalesforceStandIn.fault("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + field.getAttribute("name")
                        + ". Please check the security settings of this field and verify that it is read/write for your profile or permission set.");
            }
            record.put(field.getAttribute("name"), value.getValue());
        }
        String id = newId(table);
        String now = TIMESTAMP.format(Instant.now().truncatedTo(ChronoUnit.MILLIS));
        fill(table, record, "Id", id);
        for (String audit : List.of("CreatedDate", "LastModifiedDate", "SystemModstamp")) {
            fill(table, record, audit, now);
        }
        if (record.get("OwnerId") == null) {
            fill(table, record, "OwnerId", userId);
        }
        fillFileFields(table, record);
        check(table, record, tables);
        if (table.name.equalsIgnoreCase("ContentVersion")) {
            addVersion(record, tables, userId);
        }
        table.records.add(record);
        return id;
    }

    // Sets a field that the table has.
    private static void fill(SObjectTable table, Map<String, String> record, String name, String value) {
        if (table.field(name) != null) {
            record.put(table.field(name).getAttribute("name"), value);
        }
    }

    // The size of a file's body, and what Salesforce reads from its name.
    private static void fillFileFields(SObjectTable table, Map<String, String> record) throws SalesforceStandIn.SoapFault {
        String body = record.containsKey("Body") ? record.get("Body") : record.get("VersionData");
        int size = body == null ? 0 : decode(body).length;
        if (table.name.equalsIgnoreCase("ContentVersion")) {
            String path = record.get("PathOnClient");
            String extension = path == null || path.lastIndexOf('.') < 0 ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            record.put("ContentSize", String.valueOf(size));
            record.put("FileExtension", extension);
            // The file type is the extension in capitals, so a .docx file gets DOCX, where
            // Salesforce gives its own type names such as WORD_X.
            record.put("FileType", extension.isEmpty() ? "UNKNOWN" : extension.toUpperCase(Locale.ROOT));
        } else if (body != null) {
            fill(table, record, "BodyLength", String.valueOf(size));
        }
        // A document's unique name comes from its name when none is given.
        if (table.name.equalsIgnoreCase("Document") && record.get("DeveloperName") == null && record.get("Name") != null) {
            record.put("DeveloperName", record.get("Name").replaceAll("\\W+", "_"));
        }
    }

    static byte[] decode(String base64) throws SalesforceStandIn.SoapFault {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw SalesforceStandIn.fault("INVALID_FIELD", "Illegal value for base64 field: " + e.getMessage());
        }
    }

    // Required fields (not nillable, createable, not boolean) must have a value; a reference must name a record that is there.
    private static void check(SObjectTable table, Map<String, String> record, Map<String, SObjectTable> tables) throws SalesforceStandIn.SoapFault {
        for (Element field : table.fields()) {
            String name = field.getAttribute("name");
            String value = record.get(name);
            if (value == null && "false".equals(SObjectTable.attribute(field, "nillable")) && "true".equals(SObjectTable.attribute(field, "createable"))) {
                throw SalesforceStandIn.fault("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + name + "]");
            }
            if (value != null && field.getAttribute("type").equals("reference") && !exists(value, SObjectTable.attribute(field, "referenceTo"), tables)) {
                throw SalesforceStandIn.fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
            }
        }
    }

    // Whether a record of the referenced objects has the id; a reference to an object the data file lacks is taken as it is.
    private static boolean exists(String id, String referenceTo, Map<String, SObjectTable> tables) {
        for (String object : referenceTo.split(",")) {
            SObjectTable target = tables.get(SObjectTable.key(object.trim()));
            if (target == null || find(target, id) != null) {
                return true;
            }
        }
        return false;
    }

    static Map<String, String> find(SObjectTable table, String id) {
        for (Map<String, String> record : table.records) {
            if (id.equals(record.get("Id"))) {
                return record;
            }
        }
        return null;
    }

    /**
     * A new version of its ContentDocument when it names one, which it then leads; otherwise it makes the document, and
     * the document is linked to its owner as Salesforce does.
     */
    private static void addVersion(Map<String, String> version, Map<String, SObjectTable> tables, String userId) throws SalesforceStandIn.SoapFault {
        SObjectTable documents = tables.get("contentdocument");
        Map<String, String> document = version.get("ContentDocumentId") == null ? null : find(documents, version.get("ContentDocumentId"));
        int number = 1;
        if (document == null) {
            document = new LinkedHashMap<>();
            for (Element field : documents.fields()) {
                document.put(field.getAttribute("name"), field.getAttribute("type").equals("boolean") ? "false" : null);
            }
            document.put("Id", newId(documents));
            document.put("OwnerId", version.get("OwnerId"));
            document.put("CreatedDate", version.get("CreatedDate"));
            documents.records.add(document);
            Map<String, String> link = new LinkedHashMap<>();
            link.put("LinkedEntityId", version.get("OwnerId"));
            link.put("ContentDocumentId", document.get("Id"));
            link.put("ShareType", "I");
            insert(tables.get("contentdocumentlink"), link, tables, userId);
        } else {
            for (Map<String, String> other : tables.get("contentversion").records) {
                if (document.get("Id").equals(other.get("ContentDocumentId"))) {
                    other.put("IsLatest", "false");
                    number++;
                }
            }
        }
        version.put("ContentDocumentId", document.get("Id"));
        version.put("VersionNumber", String.valueOf(number));
        version.put("IsLatest", "true");
        for (String field : List.of("Title", "FileType", "ContentSize", "LastModifiedDate")) {
            document.put(field, version.get(field));
        }
        document.put("LatestPublishedVersionId", version.get("Id"));
    }

    // The object's key prefix, a number no record of it has, and AAA: 068000000500001AAA.
    static String newId(SObjectTable table) {
        String id;
        do {
            // The last three characters are always AAA in this stub; Salesforce derives them from
            // the letter case of the first fifteen characters.
            id = table.attribute("keyPrefix") + String.format("%012d", NEXT_ID.incrementAndGet()) + "AAA";
        } while (find(table, id) != null);
        return id;
    }
}
