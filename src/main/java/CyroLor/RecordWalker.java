/*
 * Parses the XML once and keeps a cursor element; moveTo repositions it, and currentName,
 * currentValue and childCount read the element under it. Every path is walked from the root, so
 * paths are absolute, not relative to the current element. A path that fails leaves both the
 * cursor and currentPath as they were.
 */
package CyroLor;

import java.util.List;
import org.w3c.dom.Element;

/**
 * Moves about an XML response by paths from its root: a step is an element's local name (any
 * prefix is passed over) or [n], the n-th child element counting from 1. For example
 * /soapenv:Envelope/soapenv:Body/queryResponse/result/[2].
 */
public class RecordWalker {
    private final Element root;
    private Element current;
    private String currentPath = "";

    public RecordWalker(String xml) throws SfException {
        root = HttpCall.root(xml);
        current = root;
    }

    public void moveTo(String path) throws SfException {
        // Leading slashes are dropped so the first step names the root; "/Envelope/Body/[2]" gives
        // the steps Envelope, Body and [2].
        String[] steps = path.replaceAll("^/+", "").split("/");
        Element at = root;
        for (int i = 0; i < steps.length; i++) {
            // Everything up to the first colon is dropped, so "soapenv:Body" becomes "Body".
            String step = steps[i].substring(steps[i].indexOf(':') + 1);
            if (i == 0) {
                at = step.equals(root.getLocalName()) ? root : null;
            } else if (step.startsWith("[")) {
                List<Element> children = HttpCall.children(at);
                int index = Integer.parseInt(step.substring(1, step.length() - 1));
                // Steps count from 1, so [2] takes children.get(1); a number past the last child
                // yields null and so the error below.
                at = index <= children.size() ? children.get(index - 1) : null;
            } else {
                at = first(at, step);
            }
            if (at == null) {
                throw ErrorFactory.create("The response has no element at " + path + ".");
            }
        }
        // Assigned only after every step has resolved.
        current = at;
        currentPath = path;
    }

    public String currentPath() {
        return currentPath;
    }

    public int childCount() {
        return HttpCall.children(current).size();
    }

    public String currentName() {
        return current.getLocalName();
    }

    public String currentValue() {
        return current.getTextContent();
    }

    private static Element first(Element parent, String localName) {
        for (Element child : HttpCall.children(parent)) {
            if (child.getLocalName().equals(localName)) {
                return child;
            }
        }
        return null;
    }
}
