package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * What a script's rsb:info says: its title, description and other:* flags, and its columns (attr),
 * inputs and outputs, each a record of the element's attributes (name, xs:type, readonly,
 * required, key, columnsize, default, values, other:filterable, other:internalname...).
 * A desc attribute is also given as description.
 */
public final class ScriptInfo {
    private final RecordMap info = new RecordMap();
    private final List<RecordMap> columns = new ArrayList<RecordMap>();
    private final List<RecordMap> inputs = new ArrayList<RecordMap>();
    private final List<RecordMap> outputs = new ArrayList<RecordMap>();

    ScriptInfo(Element script) {
        for (Element element : script.children()) {
            // Every top-level info element is read, and the items of a later one are appended
            // after earlier ones.
            if (element.type().equals("info")) {
                read(element, info);
                for (Element item : element.children()) {
                    RecordMap record = read(item, new RecordMap());
                    // Children of other types are ignored.
                    if (item.type().equalsIgnoreCase("attr")) {
                        columns.add(record);
                    } else if (item.type().equalsIgnoreCase("input")) {
                        inputs.add(record);
                    } else if (item.type().equalsIgnoreCase("output")) {
                        outputs.add(record);
                    }
                }
            }
        }
    }

    private static RecordMap read(Element element, RecordMap record) {
        for (org.w3c.dom.Attr attribute : element.attributes) {
            record.put(attribute.getName(), attribute.getValue());
        }
        // An explicit description wins over desc.
        if (record.get("description") == null && record.get("desc") != null) {
            record.put("description", record.get("desc"));
        }
        return record;
    }

    public String getTitle() {
        return info.get("title");
    }

    public String getDescription() {
        return info.get("description");
    }

    // Any attribute of rsb:info, such as other:storedproceduretype; null when absent.
    public String get(String name) {
        return info.get(name);
    }

    public boolean isHidden() {
        // An absent flag counts as false.
        return SettingsUtil.toBoolean(info.get("other:ishidden"), false);
    }

    public boolean isInternal() {
        return SettingsUtil.toBoolean(info.get("other:isinternal"), false);
    }

    public List<RecordMap> getColumns() {
        // The lists themselves are returned, so a caller that changes one changes this info.
        return columns;
    }

    public List<RecordMap> getInputs() {
        return inputs;
    }

    public List<RecordMap> getOutputs() {
        return outputs;
    }
}
