package CyroLor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One element of a parsed schema script: its name as written (rsb:set, attr...), its attributes in
 * order, its child elements and where it came from.
 */
final class Element {
    /** Where an element was read from: the script's name. */
    static final class Location {
        final String path;

        Location(String path) {
            this.path = path;
        }
    }

    final Location location;
    final Vector<Attr> attributes = new Vector<Attr>();
    private final String name;
    private final Element parent;
    private final List<Element> children = new ArrayList<Element>();

    /**
     * Elements are only built by parse and copy.
     */
    private Element(String name, Element parent, Location location) {
        this.name = name;
        this.parent = parent;
        this.location = location;
    }

    /**
     * Parses a script. The scripts use the xs: and other: prefixes without declaring them, so the
     * parser is not namespace-aware and names stay as written.
     */
    static Element parse(String text, String path) throws SfException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            org.w3c.dom.Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
            // Every element of one script shares this one Location.
            return copy(root, null, new Location(path));
        } catch (Exception e) {
            // The message names the script, and the parser's exception is kept as the cause.
            SfException error = new SfException("script", "The script " + path + " cannot be read: " + e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    private static Element copy(org.w3c.dom.Element node, Element parent, Location location) {
        Element element = new Element(node.getTagName(), parent, location);
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            element.attributes.add((Attr) attributes.item(i));
        }
        // Only element children are kept. Text, comments and processing instructions are dropped.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof org.w3c.dom.Element) {
                element.children.add(copy((org.w3c.dom.Element) child, element, location));
            }
        }
        return element;
    }

    /**
     * The name as written, with any prefix: rsb:set.
     */
    String name() {
        return name;
    }

    // The name without its prefix, lower case: "script" for rsb:script.
    String type() {
        // A name without a colon is lower-cased whole (indexOf gives -1, so substring starts at
        // 0): "Script" gives "script".
        return name.substring(name.indexOf(':') + 1).toLowerCase();
    }

    Element parent() {
        return parent;
    }

    List<Element> children() {
        return children;
    }

    // The value of an attribute, ignoring case; null when it is absent.
    String attr(String attributeName) {
        // XML names are case-sensitive, so attributes such as Name and name may both be present.
        // The first one in the list wins.
        for (Attr attribute : attributes) {
            if (attribute.getName().equalsIgnoreCase(attributeName)) {
                return attribute.getValue();
            }
        }
        return null;
    }
}
