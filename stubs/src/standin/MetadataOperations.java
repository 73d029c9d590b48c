// The Metadata API calls of the stand-in (/services/Soap/m/{version}): createMetadata, updateMetadata and deleteMetadata
// of custom objects and fields, deploy / checkDeployStatus of a zip of object files, retrieve / checkRetrieveStatus.
// What they make, change or delete is what describeGlobal, describeSObject and query see afterwards.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies Metadata API calls to the org element and the tables map together. createObject,
 * setField and delete edit the object and field elements, then build or rebuild the SObjectTable
 * through reload, so that existing records keep their values. deploy and retrieve do their work at
 * once and store the status XML in results under a new id. checkDeployStatus and
 * checkRetrieveStatus later read that XML back, adding the details or the zip only when the
 * request asks for them. createMetadata, updateMetadata and deleteMetadata report each component
 * as a separate result, so one failure does not stop the others.
 */
final class MetadataOperations {
    static final String NS = "http://soap.sforce.com/2006/04/metadata";
    // Each Metadata field type and the type that describeSObject gives the field.
    private static final String[][] TYPES = { {"Text", "string"}, {"TextArea", "textarea"}, {"LongTextArea", "textarea"},
            {"Number", "double"}, {"Currency", "currency"}, {"Percent", "percent"}, {"Checkbox", "boolean"}, {"Date", "date"},
            {"DateTime", "datetime"}, {"Time", "time"}, {"Email", "email"}, {"Phone", "phone"}, {"Url", "url"},
            {"Picklist", "picklist"}, {"MultiselectPicklist", "multipicklist"}, {"EncryptedText", "encryptedstring"},
            {"Location", "location"}, {"Lookup", "reference"} };
    // The fields that Salesforce gives every custom object, besides Name.
    private static final String[][] STANDARD_FIELDS = { {"Id", "id", "Record ID"}, {"OwnerId", "reference", "Owner ID"},
            {"IsDeleted", "boolean", "Deleted"}, {"CreatedDate", "datetime", "Created Date"},
            {"LastModifiedDate", "datetime", "Last Modified Date"}, {"SystemModstamp", "datetime", "System Modstamp"} };

    private final Element org;
    private final Map<String, SObjectTable> tables;
    // The results of deploy and retrieve by their id, ready when the call returns: head, details or zip, tail.
    private final Map<String, String[]> results = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    MetadataOperations(Element org, Map<String, SObjectTable> tables) {
        this.org = org;
        this.tables = tables;
    }

    /** A failed component: the statusCode and message of a SaveResult's errors. */
    private static final class Problem extends Exception {
        final String code;

        Problem(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    String answer(String operation, Element request, String version) throws Exception {
        StringBuilder xml = new StringBuilder("<" + operation + "Response xmlns=\"" + NS + "\">");
        switch (operation) {
            case "createMetadata":
            case "updateMetadata":
                // Salesforce accepts at most ten components in one createMetadata, updateMetadata
                // or deleteMetadata call, but this stub has no such limit.
                for (Element metadata : children(request, "metadata")) {
                    String type = metadata.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
                    result(xml, text(metadata, "fullName"), () -> save(operation.equals("createMetadata"), type.substring(type.indexOf(':') + 1), metadata));
                }
                break;
            case "deleteMetadata":
                for (Element fullName : children(request, "fullNames")) {
                    result(xml, fullName.getTextContent(), () -> delete(text(request, "type"), fullName.getTextContent()));
                }
                break;
            case "deploy":
                xml.append(async(deploy(Base64.getMimeDecoder().decode(text(request, "ZipFile")), first(request, "DeployOptions"))));
                break;
            case "retrieve":
                xml.append(async(retrieve(first(request, "retrieveRequest"), version)));
                break;
            default:
                // checkDeployStatus (includeDetails) and checkRetrieveStatus (includeZip)
                String[] result = results.get(text(request, "asyncProcessId").trim());
                if (result == null) {
                    throw SalesforceStandIn.fault("INVALID_ID_FIELD", "invalid id: " + text(request, "asyncProcessId"));
                }
                String include = text(request, operation.equals("checkDeployStatus") ? "includeDetails" : "includeZip");
                xml.append(result[0]).append("true".equals(include) ? result[1] : "").append(result[2]);
        }
        return xml.append("</").append(operation).append("Response>").toString();
    }

    private interface Change {
        void run() throws Problem;
    }

    // A SaveResult (or DeleteResult): success, or the problem that stopped the change.
    private static void result(StringBuilder xml, String fullName, Change change) {
        xml.append("<result>");
        try {
            change.run();
            xml.append("<fullName>").append(escape(fullName)).append("</fullName><success>true</success>");
        } catch (Problem p) {
            xml.append("<errors><message>").append(escape(p.getMessage())).append("</message><statusCode>").append(p.code)
                    .append("</statusCode></errors><fullName>").append(escape(fullName)).append("</fullName><success>false</success>");
        }
        xml.append("</result>");
    }

    private static String async(String id) {
        return "<result><done>false</done><id>" + id + "</id><state>Queued</state></result>";
    }

    private void save(boolean create, String type, Element metadata) throws Problem {
        String fullName = text(metadata, "fullName");
        if (type.equals("CustomObject") && create) {
            createObject(fullName, metadata);
        } else if (type.equals("CustomField") && fullName.contains(".")) {
            String objectName = fullName.substring(0, fullName.indexOf('.'));
            String name = fullName.substring(fullName.indexOf('.') + 1);
            Element object = object(objectName);
            Element field = field(object, name);
            if (create && field != null) {
                throw new Problem("DUPLICATE_DEVELOPER_NAME", "There is already a field named " + name + " on " + objectName + ".");
            } else if (!create && field == null) {
                throw new Problem("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no CustomField named " + fullName + " found");
            }
            setField(object, field, name, metadata);
        } else {
            // updateMetadata of a CustomObject ends up here, so this stub cannot change an
            // object's labels through that call, which Salesforce allows.
            throw new Problem("INVALID_TYPE", "This call cannot " + (create ? "create" : "update") + " a " + type + " named " + fullName + ".");
        }
    }

    // Standard objects and fields are Salesforce's own: these calls neither make nor change nor delete them.
    private static void custom(String fullName) throws Problem {
        if (!fullName.endsWith("__c")) {
            throw new Problem("FIELD_INTEGRITY_EXCEPTION", "The name of a custom object or field ends in __c, unlike " + fullName + ".");
        }
    }

    private void delete(String type, String fullName) throws Problem {
        custom(fullName);
        if (type.equals("CustomObject")) {
            Element object = object(fullName);
            // The object and its records are gone at once here, whereas Salesforce keeps a deleted
            // custom object and its data recoverable for a time.
            org.removeChild(object);
            tables.remove(SObjectTable.key(fullName));
        } else if (type.equals("CustomField") && fullName.contains(".")) {
            Element object = object(fullName.substring(0, fullName.indexOf('.')));
            String name = fullName.substring(fullName.indexOf('.') + 1);
            Element field = field(object, name);
            if (field == null) {
                throw new Problem("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no CustomField named " + fullName + " found");
            }
            object.removeChild(field);
            // The seed records must not name it either when the table is read anew.
            for (Element record : children(object, "record")) {
                record.removeAttribute(field.getAttribute("name"));
            }
            reload(object);
        } else {
            throw new Problem("INVALID_TYPE", "This call cannot delete a " + type + " named " + fullName + ".");
        }
    }

    private void createObject(String fullName, Element metadata) throws Problem {
        custom(fullName);
        if (tables.containsKey(SObjectTable.key(fullName))) {
            throw new Problem("DUPLICATE_DEVELOPER_NAME", "There is already a CustomObject named " + fullName + ".");
        }
        Document doc = org.getOwnerDocument();
        Element object = doc.createElement("object");
        object.setAttribute("name", fullName);
        object.setAttribute("label", text(metadata, "label") == null ? fullName : text(metadata, "label"));
        if (text(metadata, "pluralLabel") != null) {
            object.setAttribute("labelPlural", text(metadata, "pluralLabel"));
        }
        object.setAttribute("keyPrefix", String.format("a%02d", 10 + ids.incrementAndGet() % 90));
        for (String[] standard : STANDARD_FIELDS) {
            Element field = (Element) object.appendChild(doc.createElement("field"));
            field.setAttribute("name", standard[0]);
            field.setAttribute("type", standard[1]);
            field.setAttribute("label", standard[2]);
            if (!standard[0].equals("OwnerId")) {
                field.setAttribute("createable", "false");
                field.setAttribute("updateable", "false");
            }
            if (standard[1].equals("reference")) {
                field.setAttribute("referenceTo", "User");
                field.setAttribute("relationshipName", "Owner");
            }
        }
        Element nameField = first(metadata, "nameField");
        Element name = (Element) object.appendChild(doc.createElement("field"));
        name.setAttribute("name", "Name");
        name.setAttribute("type", "string");
        name.setAttribute("length", "80");
        name.setAttribute("label", nameField == null || text(nameField, "label") == null ? object.getAttribute("label") + " Name" : text(nameField, "label"));
        for (Element field : children(metadata, "fields")) {
            custom(text(field, "fullName"));
            if (field(object, text(field, "fullName")) != null) {
                throw new Problem("DUPLICATE_DEVELOPER_NAME", "There is already a field named " + text(field, "fullName") + " on " + fullName + ".");
            }
            object.appendChild(newField(doc, text(field, "fullName"), field));
        }
        org.appendChild(object);
        tables.put(SObjectTable.key(fullName), new SObjectTable(object));
    }

    // Adds a field, or changes the one given; the table is read anew with its records.
    private void setField(Element object, Element field, String name, Element metadata) throws Problem {
        custom(name);
        Element made = newField(org.getOwnerDocument(), name, metadata);
        if (field == null) {
            object.appendChild(made);
        } else {
            object.replaceChild(made, field);
        }
        reload(object);
    }

    private static Element newField(Document doc, String name, Element metadata) throws Problem {
        String type = text(metadata, "type");
        String describeType = null;
        for (String[] pair : TYPES) {
            describeType = pair[0].equals(type) ? pair[1] : describeType;
        }
        if (describeType == null) {
            throw new Problem("FIELD_INTEGRITY_EXCEPTION", "Unknown type name '" + type + "' for the field " + name + ".");
        }
        Element field = doc.createElement("field");
        field.setAttribute("name", name);
        field.setAttribute("type", describeType);
        field.setAttribute("label", text(metadata, "label") == null ? name.replaceAll("__c$", "") : text(metadata, "label"));
        for (String attribute : new String[] {"length", "precision", "scale", "externalId", "referenceTo", "relationshipName"}) {
            if (text(metadata, attribute) != null) {
                field.setAttribute(attribute, text(metadata, attribute));
            }
        }
        if (!field.hasAttribute("length") && List.of("Text", "TextArea", "Picklist", "Url").contains(type)) {
            field.setAttribute("length", "255");
        }
        if ("true".equals(text(metadata, "required")) || type.equals("Checkbox")) {
            field.setAttribute("nillable", "false");
        }
        // A picklist's values become value elements, as the data file writes them.
        Element valueSet = first(metadata, "valueSet");
        Element definition = valueSet == null ? null : first(valueSet, "valueSetDefinition");
        for (Element value : definition == null ? List.<Element>of() : children(definition, "value")) {
            Element made = (Element) field.appendChild(doc.createElement("value"));
            made.setTextContent(text(value, "fullName"));
            if (text(value, "label") != null) {
                made.setAttribute("label", text(value, "label"));
            }
            if ("true".equals(text(value, "default"))) {
                made.setAttribute("default", "true");
            }
        }
        return field;
    }

    // The table of an object whose fields changed: its records keep their values, and the new field has none.
    private void reload(Element object) {
        SObjectTable old = tables.get(SObjectTable.key(object.getAttribute("name")));
        SObjectTable table = new SObjectTable(object);
        table.records.clear();
        for (Map<String, String> record : old.records) {
            Map<String, String> copy = new LinkedHashMap<>();
            for (Element field : table.fields()) {
                String name = field.getAttribute("name");
                copy.put(name, record.containsKey(name) ? record.get(name) : field.getAttribute("type").equals("boolean") ? "false" : null);
            }
            table.records.add(copy);
        }
        tables.put(SObjectTable.key(table.name), table);
    }

    // Each objects/X.object file of the zip creates the object X, or adds and changes the fields of the one there is.
    private String deploy(byte[] zip, Element options) throws IOException {
        String id = nextId("0Af");
        String now = Instant.now().toString();
        Map<String, byte[]> files = unzip(zip);
        String base = null;
        for (String name : files.keySet()) {
            base = name.matches("([^/]+/)?package\\.xml") ? name.substring(0, name.length() - "package.xml".length()) : base;
        }
        StringBuilder details = new StringBuilder("<details>");
        int failures = 0;
        int total = 0;
        if (base == null) {
            failures++;
            details.append(component("package.xml", "", "package.xml", false, "No package.xml found", now));
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = file.getKey();
            if (base == null || !name.startsWith(base) || name.endsWith("/")) {
                continue;
            }
            String path = name.substring(base.length());
            if (path.equals("package.xml")) {
                details.append(component(name, "", "package.xml", false, null, now));
                continue;
            }
            total++;
            String fullName = path.replaceAll("^objects/(.*)\\.object$", "$1");
            try {
                if (fullName.equals(path)) {
                    throw new Problem("UNKNOWN", "Unknown type name for the file " + path + ".");
                }
                boolean created = !tables.containsKey(SObjectTable.key(fullName));
                deployObject(fullName, parse(file.getValue()));
                details.append(component(name, "CustomObject", fullName, created, null, now));
            } catch (Problem p) {
                failures++;
                details.append(component(name, "CustomObject", fullName, false, p.getMessage(), now));
            }
        }
        // No Apex tests run here: the test result is always empty, whatever test options the
        // deploy names.
        details.append("<runTestResult><numFailures>0</numFailures><numTestsRun>0</numTestsRun><totalTime>0.0</totalTime></runTestResult></details>");
        String status = failures == 0 ? "Succeeded" : total > failures ? "SucceededPartial" : "Failed";
        // rollbackOnError and checkOnly are not honoured here: components that succeeded stay
        // changed even when others fail, and checkOnly is always reported false. With
        // rollbackOnError, Salesforce instead rolls back the whole deploy on any error, and with
        // checkOnly it saves nothing.
        results.put(id, new String[] {"<result><checkOnly>false</checkOnly><completedDate>" + now + "</completedDate><createdDate>" + now + "</createdDate>",
                details.toString(), "<done>true</done><id>" + id + "</id><ignoreWarnings>" + flag(options, "ignoreWarnings")
                + "</ignoreWarnings><numberComponentErrors>" + failures + "</numberComponentErrors><numberComponentsDeployed>" + (total - Math.min(total, failures))
                + "</numberComponentsDeployed><numberComponentsTotal>" + total + "</numberComponentsTotal><numberTestErrors>0</numberTestErrors>"
                + "<numberTestsCompleted>0</numberTestsCompleted><numberTestsTotal>0</numberTestsTotal><rollbackOnError>" + flag(options, "rollbackOnError")
                + "</rollbackOnError><runTestsEnabled>false</runTestsEnabled><status>" + status + "</status><success>" + (failures == 0) + "</success></result>"});
        return id;
    }

    private void deployObject(String fullName, Element definition) throws Problem {
        if (!tables.containsKey(SObjectTable.key(fullName))) {
            createObject(fullName, definition);
            return;
        }
        Element object = object(fullName);
        if (text(definition, "label") != null) {
            object.setAttribute("label", text(definition, "label"));
        }
        for (Element field : children(definition, "fields")) {
            setField(object, field(object, text(field, "fullName")), text(field, "fullName"), field);
        }
    }

    // A componentSuccesses or, with a problem, a componentFailures element.
    private String component(String fileName, String type, String fullName, boolean created, String problem, String date) {
        String kind = problem == null ? "componentSuccesses" : "componentFailures";
        return "<" + kind + "><changed>" + (problem == null) + "</changed><componentType>" + type + "</componentType><created>" + created
                + "</created><createdDate>" + date + "</createdDate><deleted>false</deleted><fileName>" + escape(fileName)
                + "</fileName><fullName>" + escape(fullName) + "</fullName>" + (problem == null && !type.isEmpty() ? "<id>" + nextId("01I") + "</id>" : "")
                + (problem == null ? "" : "<problem>" + escape(problem) + "</problem><problemType>Error</problemType>")
                + "<success>" + (problem == null) + "</success></" + kind + ">";
    }

    // The objects that the request's unpackaged types or specificFiles name (* is every custom object), as a zip
    // with its package.xml; names that are not there, and packages, which the org has none of, become messages.
    private String retrieve(Element request, String version) throws IOException {
        String id = nextId("09S");
        boolean single = "true".equals(text(request, "singlePackage"));
        Set<String> names = new LinkedHashSet<>();
        StringBuilder messages = new StringBuilder();
        for (Element packageName : children(request, "packageNames")) {
            messages.append(message("", "No package named '" + packageName.getTextContent() + "' found"));
        }
        for (Element file : children(request, "specificFiles")) {
            names.add(file.getTextContent().replaceAll("^(unpackaged/)?objects/(.*)\\.object$", "$2"));
        }
        Element unpackaged = first(request, "unpackaged");
        for (Element types : unpackaged == null ? List.<Element>of() : children(unpackaged, "types")) {
            for (Element member : children(types, "members")) {
                String name = member.getTextContent();
                if (!"CustomObject".equals(text(types, "name"))) {
                    messages.append(message("", "Entity of type '" + text(types, "name") + "' named '" + name + "' cannot be found"));
                } else if (name.equals("*")) {
                    tables.values().stream().filter(t -> t.name.endsWith("__c")).forEach(t -> names.add(t.name));
                } else {
                    names.add(name);
                }
            }
        }
        String folder = single ? "" : "unpackaged/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder properties = new StringBuilder();
        StringBuilder members = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                SObjectTable table = tables.get(SObjectTable.key(name));
                if (table == null) {
                    messages.append(message(folder + "objects/" + name + ".object", "Entity of type 'CustomObject' named '" + name + "' cannot be found"));
                    continue;
                }
                zip.putNextEntry(new ZipEntry(folder + "objects/" + table.name + ".object"));
                zip.write(objectFile(table).getBytes(StandardCharsets.UTF_8));
                members.append("<members>").append(escape(table.name)).append("</members>");
                properties.append("<fileProperties><fileName>").append(escape(folder + "objects/" + table.name + ".object")).append("</fileName><fullName>")
                        .append(escape(table.name)).append("</fullName><type>CustomObject</type></fileProperties>");
            }
            zip.putNextEntry(new ZipEntry(folder + "package.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Package xmlns=\"" + NS + "\"><types>" + members + "<name>CustomObject</name></types><version>"
                    + version + "</version></Package>").getBytes(StandardCharsets.UTF_8));
        }
        results.put(id, new String[] {"<result><done>true</done>" + properties + "<id>" + id + "</id>" + messages + "<status>Succeeded</status><success>true</success>",
                "<zipFile>" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</zipFile>", "</result>"});
        return id;
    }

    private static String message(String fileName, String problem) {
        return "<messages><fileName>" + escape(fileName) + "</fileName><problem>" + escape(problem) + "</problem></messages>";
    }

    // The object's file: its labels, its name field when it is custom, and its custom fields.
    private static String objectFile(SObjectTable table) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CustomObject xmlns=\"" + NS + "\">");
        for (Element field : table.fields()) {
            String name = field.getAttribute("name");
            if (name.endsWith("__c")) {
                String type = field.getAttribute("type");
                String metadataType = null;
                for (String[] pair : TYPES) {
                    metadataType = metadataType == null && pair[1].equals(type) ? pair[0] : metadataType;
                }
                xml.append("<fields><fullName>").append(escape(name)).append("</fullName>");
                // In the WSDL's order; required stands for a field that cannot be empty.
                for (String attribute : new String[] {"externalId", "label", "length", "precision", "referenceTo", "relationshipName", "required", "scale"}) {
                    String value = attribute.equals("required") ? String.valueOf(!type.equals("boolean") && "false".equals(SObjectTable.attribute(field, "nillable")))
                            : attribute.equals("label") || field.hasAttribute(attribute) ? SObjectTable.attribute(field, attribute) : "false";
                    if (!value.equals("false")) {
                        xml.append('<').append(attribute).append('>').append(escape(value)).append("</").append(attribute).append('>');
                    }
                }
                xml.append("<type>").append(type.equals("textarea") && Integer.parseInt(SObjectTable.attribute(field, "length")) > 255 ? "LongTextArea" : metadataType).append("</type></fields>");
            }
        }
        xml.append("<label>").append(escape(table.attribute("label"))).append("</label>");
        if (table.name.endsWith("__c") && table.field("Name") != null) {
            xml.append("<nameField><label>").append(escape(SObjectTable.attribute(table.field("Name"), "label"))).append("</label><type>Text</type></nameField>");
        }
        return xml.append("<pluralLabel>").append(escape(table.attribute("labelPlural"))).append("</pluralLabel></CustomObject>").toString();
    }

    private String nextId(String prefix) {
        return prefix + String.format("%012d", ids.incrementAndGet()) + "AAA";
    }

    private Element object(String name) throws Problem {
        for (Element object : children(org, "object")) {
            if (object.getAttribute("name").equalsIgnoreCase(name)) {
                return object;
            }
        }
        throw new Problem("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no CustomObject named " + name + " found");
    }

    private static Element field(Element object, String name) {
        for (Element field : children(object, "field")) {
            if (field.getAttribute("name").equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                files.put(entry.getName(), in.readAllBytes());
            }
        }
        return files;
    }

    private static Element parse(byte[] xml) throws Problem {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new Problem("INVALID_XML", "The file is not XML: " + e.getMessage());
        }
    }

    private static boolean flag(Element options, String name) {
        return options != null && "true".equals(text(options, name));
    }

    // The child elements of that local name (the tag name for the data file's elements, which have no namespace).
    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                children.add((Element) n);
            }
        }
        return children;
    }

    private static Element first(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    // The text of the first child of that name, or null.
    private static String text(Element parent, String name) {
        Element child = first(parent, name);
        return child == null ? null : child.getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
