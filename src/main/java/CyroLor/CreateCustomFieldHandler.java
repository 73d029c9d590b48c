package CyroLor;

import java.util.Map;
import java.util.TreeMap;

/**
 * Operation salesforceCreateCustomField, behind the CreateCustomField procedure: creates the field
 * ObjectName.FieldName by createMetadata. Each input that its script gives an other:internalname
 * is the CustomField element of that name; ValueSet, a comma-separated list, holds the picklist's
 * values. Without a Label the field is labelled after its name.
 */
public class CreateCustomFieldHandler extends MetadataSoapAction {
    @Override
    public String getName() {
        return "salesforceCreateCustomField";
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        String object = required(c, "ObjectName");
        String field = required(c, "FieldName");
        Map<String, String> elements = new TreeMap<String, String>();
        // The default label goes in first. A later put of the same element replaces it, so a given
        // Label overrides it.
        elements.put("label", SettingsUtil.escapeXml(label(field)));
        for (RecordMap input : ScriptEngine.info("CreateCustomField.rsb").getInputs()) {
            String element = input.get("other:internalname");
            String value = c.param(input.get("name"));
            // An empty input leaves its element out of the request.
            if (element != null && !SettingsUtil.isEmpty(value)) {
                // valueSet gets built XML; every other value is escaped as text.
                elements.put(element, element.equals("valueSet") ? valueSet(value) : SettingsUtil.escapeXml(value));
            }
        }
        String fullName = object + "." + field;
        RecordMap result;
        try {
            // One field is created, so its result is the first. The finally clears the object's
            // cached fields even when the call fails, so they are listed anew on the next read.
            result = call(c, "createMetadata", metadataXml("CustomField", fullName, elements)).get(0);
        } finally {
            ((ServiceContext) c.getAttribute("connection")).clearColumnSets(object);
        }
        c.addOutput("FullName", fullName);
        c.addOutput("Success", result.get("success"));
        c.markDone();
    }

    private static String valueSet(String values) {
        StringBuilder xml = new StringBuilder("<valueSetDefinition>");
        // Example: "a, b" gives the two values "a" and "b", each labelled after itself and not the
        // default.
        for (String value : SettingsUtil.split(values, ",")) {
            String text = SettingsUtil.escapeXml(value.trim());
            xml.append("<value><fullName>").append(text).append("</fullName><default>false</default><label>").append(text).append("</label></value>");
        }
        return xml.append("</valueSetDefinition>").toString();
    }
}
