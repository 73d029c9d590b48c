package CyroLor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML response into records. Each element at the path (matched by local names, so any
 * prefix will do) becomes one record: its leaf elements by name, nested ones flattened as
 * parent_child (errors_statusCode, Account_Name), a repeated element as several values, and an
 * xsi:nil one as null. Each record is put in the context's current record and handed to the
 * listener's onResponse, which marks it done to keep it; then onRecords has them all.
 */
public class HttpCall {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final RequestContext context;
    private String contentType = "text/xml";
    private SoapResponseListener listener;

    public HttpCall(RequestContext context) {
        this.context = context;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setListener(SoapResponseListener listener) {
        this.listener = listener;
    }

    /**
     * names, when given, renames flattened names (element name to record name). With inherit a
     * record also has the leaf values of the elements above it that it has no value for itself,
     * such as the done, queryLocator and size of a query's result.
     */
    public void process(String response, Hashtable<String, String> names, String path, boolean inherit) throws SfException {
        if (!SettingsUtil.matchesIgnoreCase(contentType, "xml", true)) {
            throw ErrorFactory.create("A response of type " + contentType + " cannot be read as XML.");
        }
        List<Element> found = new ArrayList<Element>();
        find(parse(response), path.replaceAll("^/+", "").split("/"), 0, found);
        ArrayList<RecordMap> records = new ArrayList<RecordMap>();
        for (Element element : found) {
            RecordMap record = new RecordMap();
            flatten(element, "", names, record);
            for (Node above = element.getParentNode(); inherit && above instanceof Element; above = above.getParentNode()) {
                for (Element leaf : children((Element) above)) {
                    if (children(leaf).isEmpty() && record.count(leaf.getLocalName()) == 0 && !leaf.getLocalName().equals(element.getLocalName())) {
                        record.add(leaf.getLocalName(), valueOf(leaf));
                    }
                }
            }
            records.add(record);
            take(context);
            SettingsUtil.copyParams(record, context.records(), true);
            listener.onResponse(context);
        }
        // A record that the listener did not mark done is dropped.
        take(context);
        listener.onRecords(records);
    }

    // The values of the context's current record, taken out of it.
    static RecordMap take(RequestContext context) {
        RecordMap values = new RecordMap();
        SettingsUtil.copyParams(context.records(), values, true);
        for (String name : values.names()) {
            context.records().remove(name);
        }
        return values;
    }

    // The root element, with namespaces.
    static Element parse(String xml) throws SfException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Errors are thrown, not printed.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new org.xml.sax.InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private static void find(Element element, String[] steps, int index, List<Element> found) {
        String step = steps[index].substring(steps[index].indexOf(':') + 1);
        if (!step.equals(element.getLocalName())) {
            return;
        }
        if (index == steps.length - 1) {
            found.add(element);
            return;
        }
        for (Element child : children(element)) {
            find(child, steps, index + 1, found);
        }
    }

    private static void flatten(Element element, String prefix, Hashtable<String, String> names, RecordMap record) {
        for (Element child : children(element)) {
            String name = prefix + child.getLocalName();
            if (children(child).isEmpty()) {
                record.add(names != null && names.containsKey(name) ? names.get(name) : name, valueOf(child));
            } else {
                flatten(child, name + "_", names, record);
            }
        }
    }

    private static String valueOf(Element leaf) {
        return "true".equals(leaf.getAttributeNS(XSI, "nil")) ? null : leaf.getTextContent();
    }

    static List<Element> children(Element element) {
        List<Element> children = new ArrayList<Element>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add((Element) child);
            }
        }
        return children;
    }
}
