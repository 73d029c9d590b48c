package CyroLor;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * The operations of the procedures GetDeleted, GetUpdated, Undelete and Merge: SOAP getDeleted,
 * getUpdated, undelete and merge. GetUpdated gives a record per id; Undelete takes the ID input
 * or the ids of the XML input (the text of each of its innermost elements); Merge takes
 * RecordToMergeIds as a comma-separated list and gives its lists of ids the same way.
 */
final class RecordProcedureHandler extends RowActionHandler {
    // action is that of executeSoapAction (getDeleted, getUpdated or merge), or undelete.
    RecordProcedureHandler(String name, String action) {
        super(name, action);
    }

    @Override
    public void execute(RequestContext c) throws SfException {
        request = c;
        RecordMap inputs = new RecordMap();
        SettingsUtil.copyParams(c.inputs(), inputs, true);
        String soapAction = action;
        // Undelete goes out as SOAP delete with isUndelete true. The ids found replace any id
        // input.
        if (action.equals("undelete")) {
            inputs.remove("id");
            for (String id : idsToRestore(c)) {
                inputs.add("id", id);
            }
            inputs.put("isUndelete", "true");
            soapAction = "delete";
        } else if (action.equals("merge")) {
            // RecordMap ignores case, so this also drops the RecordToMergeIds input. Ids are
            // trimmed, so "a, b" gives a and b.
            inputs.remove("recordtomergeids");
            for (String id : SettingsUtil.split(c.param("RecordToMergeIds"), ",")) {
                inputs.add("recordtomergeids", id.trim());
            }
        }
        // The call gets its own inputs but inherits this request's objects.
        RequestContext call = new RequestContext(new RequestOptions(c.<ServiceContext>getAttribute("connection"), inputs));
        call.inherit(c);
        runSoapAction(call, soapAction, c.param("ObjectType"));
        for (RecordMap row : call.getOutputs()) {
            // getUpdated gives one Id record per value of ids, not one record per response row.
            if (action.equals("getUpdated")) {
                for (int i = 0; i < row.count("ids"); i++) {
                    c.addOutput("Id", row.get("ids", i));
                    c.markDone();
                }
                continue;
            }
            for (String field : row.names()) {
                List<String> values = new ArrayList<String>();
                for (int i = 0; i < row.count(field); i++) {
                    values.add(row.get(field, i));
                }
                // Several values are joined with commas. If any value is null, the whole field is
                // null.
                c.addOutput(field, values.contains(null) ? null : String.join(",", values));
            }
            c.markDone();
        }
    }

    private static List<String> idsToRestore(RequestContext c) throws SfException {
        List<String> ids = new ArrayList<String>();
        // ID wins over XML. The XML is read only when ID is empty.
        if (!SettingsUtil.isEmpty(c.param("ID"))) {
            ids.add(c.param("ID"));
        } else if (!SettingsUtil.isEmpty(c.param("XML"))) {
            addLeafTexts(HttpCall.root(c.param("XML")), ids);
        }
        if (ids.isEmpty()) {
            throw ErrorFactory.invalidInput(Messages.get("The 'ID' or 'XML' input attribute must be specified."));
        }
        return ids;
    }

    private static void addLeafTexts(Element element, List<String> texts) {
        List<Element> children = HttpCall.children(element);
        // Only elements without child elements give text. A parent's own text between its children
        // is not taken.
        if (children.isEmpty()) {
            texts.add(element.getTextContent().trim());
        }
        for (Element child : children) {
            addLeafTexts(child, texts);
        }
    }
}
