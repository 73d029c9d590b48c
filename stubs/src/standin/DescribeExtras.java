// What describeSObject of the Salesforce stand-in tells beyond the fields' attributes in the data file: the child
// relationships of an object, one for each reference field of another object that points to it; the formula of a
// calculated field (its formula attribute); and the values of a picklist (its value elements).
package standin;

import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class DescribeExtras {
    private DescribeExtras() {
    }

    /**
     * The childRelationships elements of the parent, in the order of the data file. A relationship is named as the field's
     * childRelationshipName gives, or else after the child's plural label (Contacts, Sales Invoices as SalesInvoices);
     * cascadeDelete is the field's cascadeDelete (default false).
     */
    static void childRelationships(StringBuilder xml, SObjectTable parent, Map<String, SObjectTable> tables) {
        for (SObjectTable child : tables.values()) {
            for (Element field : child.fields()) {
                if (!field.getAttribute("type").equals("reference") || !references(field, parent.name)) {
                    continue;
                }
                String name = field.hasAttribute("childRelationshipName") ? field.getAttribute("childRelationshipName")
                        : child.attribute("labelPlural").replaceAll("[^A-Za-z0-9]", "");
                // restrictedDelete and deprecatedAndHidden are always false in this stub;
                // Salesforce reports restrictedDelete true for a lookup that blocks deleting its
                // parent.
                xml.append("<childRelationships><cascadeDelete>").append(field.hasAttribute("cascadeDelete") ? field.getAttribute("cascadeDelete") : "false")
                        .append("</cascadeDelete><childSObject>").append(child.name).append("</childSObject><deprecatedAndHidden>false</deprecatedAndHidden><field>")
                        .append(field.getAttribute("name")).append("</field><relationshipName>").append(name)
                        .append("</relationshipName><restrictedDelete>false</restrictedDelete></childRelationships>");
            }
        }
    }

    private static boolean references(Element field, String object) {
        for (String target : SObjectTable.attribute(field, "referenceTo").split(",")) {
            if (target.trim().equalsIgnoreCase(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What follows an element of a field in the WSDL's order: calculatedFormula after calculated, picklistValues after
     * nillable. A value element may say its label (default: the value), default="true" and active="false".
     */
    static void afterFieldElement(StringBuilder xml, Element field, String name) {
        if (name.equals("calculated") && field.hasAttribute("formula")) {
            xml.append("<calculatedFormula>").append(field.getAttribute("formula").replace("&", "&amp;").replace("<", "&lt;")).append("</calculatedFormula>");
        }
        NodeList values = name.equals("nillable") ? field.getElementsByTagName("value") : null;
        for (int i = 0; values != null && i < values.getLength(); i++) {
            Element value = (Element) values.item(i);
            String text = value.getTextContent();
            xml.append("<picklistValues><active>").append(!"false".equals(value.getAttribute("active"))).append("</active><defaultValue>")
                    .append("true".equals(value.getAttribute("default"))).append("</defaultValue><label>")
                    .append(value.hasAttribute("label") ? value.getAttribute("label") : text).append("</label><value>").append(text)
                    .append("</value></picklistValues>");
        }
    }
}
