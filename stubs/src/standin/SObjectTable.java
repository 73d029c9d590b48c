// One sObject of the stand-in's data file: what describe tells of it and of its fields, and its records.
// The attributes left out in the file take the defaults listed at the top of stubs/org.xml.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds one sObject's describe data and records from its element in the data file. Field elements
 * are indexed by lower-case name first, so each record element's attributes can be matched to
 * fields in any case, with unset fields null and booleans false. Attribute lookups fall back to
 * fixed defaults when the element omits them.
 */
final class SObjectTable {
    private static final Set<String> UNGROUPABLE = Set.of("textarea", "double", "currency", "percent", "datetime");

    final String name;
    private final Element object;
    // Keyed by the lower-case name: Salesforce takes object and field names in any case.
    private final Map<String, Element> fields = new LinkedHashMap<>();
    // Each record maps the field's own name to its value; null when it has none.
    final List<Map<String, String>> records = new ArrayList<>();

    SObjectTable(Element object) {
        this.object = object;
        name = object.getAttribute("name");
        for (Node n = object.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("field")) {
                fields.put(key(((Element) n).getAttribute("name")), (Element) n);
            }
        }
        for (Node n = object.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("record")) {
                records.add(record((Element) n));
            }
        }
    }

    private Map<String, String> record(Element element) {
        Map<String, String> record = new LinkedHashMap<>();
        for (Element field : fields.values()) {
            // A boolean field is never null in Salesforce.
            record.put(field.getAttribute("name"), field.getAttribute("type").equals("boolean") ? "false" : null);
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Element field = field(attributes.item(i).getNodeName());
            if (field == null) {
                throw new IllegalArgumentException("org.xml: " + name + " has no field " + attributes.item(i).getNodeName());
            }
            record.put(field.getAttribute("name"), attributes.item(i).getNodeValue());
        }
        return record;
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    Element field(String fieldName) {
        return fields.get(key(fieldName));
    }

    Iterable<Element> fields() {
        return fields.values();
    }

    String attribute(String attribute) {
        if (object.hasAttribute(attribute)) {
            return object.getAttribute(attribute);
        }
        switch (attribute) {
            case "labelPlural":
                // A missing labelPlural is the label plus "s", unlike Salesforce, whose plural
                // labels are set for each object, such as Opportunities for Opportunity.
                return attribute("label") + "s";
            case "custom":
                return String.valueOf(name.endsWith("__c"));
            default:
                // queryable, createable, updateable, deletable
                return "true";
        }
    }

    static String attribute(Element field, String attribute) {
        if (field.hasAttribute(attribute)) {
            return field.getAttribute(attribute);
        }
        String type = field.getAttribute("type");
        String fieldName = field.getAttribute("name");
        switch (attribute) {
            case "label":
                // AnnualRevenue -> Annual Revenue; c2g__InvoiceDate__c -> Invoice Date
                return fieldName.replaceAll("^[A-Za-z0-9]+__(?=.*__c$)", "").replaceAll("__c$", "").replaceAll("(?<=[a-z])(?=[A-Z])", " ");
            case "length":
                return type.equals("id") || type.equals("reference") ? "18" : "0";
            case "precision":
            case "scale":
                return "0";
            case "nillable":
                return String.valueOf(!type.equals("id") && !type.equals("boolean"));
            case "createable":
            case "updateable":
                return String.valueOf(!type.equals("id"));
            case "filterable":
            case "sortable":
                return String.valueOf(!type.equals("textarea"));
            case "groupable":
                return String.valueOf(!UNGROUPABLE.contains(type));
            case "custom":
                return String.valueOf(fieldName.endsWith("__c"));
            case "idLookup":
                return String.valueOf(type.equals("id"));
            case "referenceTo":
            case "relationshipName":
                return "";
            default:
                // calculated, externalId
                return "false";
        }
    }

    // The XML type of the field's values in the enterprise WSDL.
    static String soapType(String type) {
        switch (type) {
            case "id":
            case "reference":
                return "tns:ID";
            case "double":
            case "currency":
            case "percent":
                return "xsd:double";
            case "int":
                return "xsd:int";
            case "boolean":
                return "xsd:boolean";
            case "date":
                return "xsd:date";
            case "datetime":
                return "xsd:dateTime";
            default:
                return "xsd:string";
        }
    }
}
