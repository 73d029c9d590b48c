package CyroLor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
        find(root(response), path.replaceAll("^/+", "").split("/"), 0, found);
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
    static Element root(String xml) throws SfException {
        try {
            DocumentBuilder builder = responseFactory().newDocumentBuilder();
            // Errors are thrown, not printed.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new org.xml.sax.InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    // A service response is read with namespaces. It has no document type, so none is read and no
    // entity is fetched.
    static DocumentBuilderFactory responseFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }

    private void find(Element element, String[] steps, int index, List<Element> found) {
        String expected = namespaceAware ? steps[index] : steps[index].substring(steps[index].indexOf(':') + 1);
        if (!expected.equals(step(element, expected.contains(":")))) {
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

    // The path-map form, as DescribeSObjectHandler reads a describe: each element at the repeat
    // path is a record, holding the values of the element paths that configure names.
    private boolean namespaceAware;
    private String repeatPath;
    private final Hashtable<String, String> pathNames = new Hashtable<String, String>();
    private final List<String> excludedPaths = new ArrayList<String>();
    private boolean keepUnmapped;
    private final ArrayList<RecordMap> parsed = new ArrayList<RecordMap>();

    // When aware, a path step with a prefix matches only an element written with that prefix;
    // otherwise steps match local names.
    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }

    public void setRepeatPath(String path) {
        repeatPath = key(path);
    }

    /**
     * paths maps element paths to the names their values take; with keepUnmapped the other
     * leaves are kept too, under their own names. The values of an element at an excluded path
     * go into every record below it rather than into a record of their own; with no record
     * below it they make one.
     */
    public void configure(Hashtable<String, String> paths, ArrayList<String> excluded, boolean keepUnmapped) {
        for (java.util.Map.Entry<String, String> entry : paths.entrySet()) {
            pathNames.put(key(entry.getKey()), entry.getValue());
        }
        for (String path : excluded) {
            excludedPaths.add(key(path));
        }
        this.keepUnmapped = keepUnmapped;
    }

    public void parse(String response) throws SfException {
        parsed.clear();
        RecordMap shared = new RecordMap();
        RecordMap own = new RecordMap();
        collect(root(response), "", null, shared, own);
        for (RecordMap record : parsed) {
            SettingsUtil.copyParams(shared, record, false);
        }
        if (parsed.isEmpty()) {
            parsed.add(shared);
        }
        if (!own.isEmpty()) {
            parsed.add(0, own);
        }
    }

    public ArrayList<RecordMap> getRecords() {
        return parsed;
    }

    private void collect(Element element, String parentPath, RecordMap record, RecordMap shared, RecordMap own) {
        String path = parentPath + "/" + step(element, namespaceAware);
        if (path.equals(repeatPath)) {
            record = new RecordMap();
            parsed.add(record);
        }
        List<Element> children = children(element);
        String name = pathNames.containsKey(path) ? pathNames.get(path) : keepUnmapped ? element.getLocalName() : null;
        if (children.isEmpty() && name != null) {
            (record != null ? record : excludedPaths.contains(parentPath) ? shared : own).add(name, valueOf(element));
        }
        for (Element child : children) {
            collect(child, path, record, shared, own);
        }
    }

    // A configured path as collect writes paths: with prefixes only when namespace aware.
    private String key(String path) {
        StringBuilder key = new StringBuilder();
        for (String step : path.replaceAll("^/+", "").split("/")) {
            key.append('/').append(namespaceAware ? step : step.substring(step.indexOf(':') + 1));
        }
        return key.toString();
    }

    private String step(Element element, boolean withPrefix) {
        boolean prefixed = namespaceAware && withPrefix && element.getPrefix() != null;
        return prefixed ? element.getPrefix() + ":" + element.getLocalName() : element.getLocalName();
    }
}
