package CyroLor;

import java.util.List;
import org.w3c.dom.Element;

/**
 * Reads the XML answers of the Bulk API by path: select("/jobInfo/id") goes to an element by
 * the local names from the root, and a step [n] to the n-th child element (from 1); getText,
 * getName and count then read the selected element. Buffered, the answer stays for any number of
 * selects; otherwise it is read once and dropped after the first select.
 */
final class XmlHelper {
    private final SoapCall owner;
    private boolean buffered;
    private Element root;
    private Element selected;

    // text, when given, is the answer to read; owner is the operation whose answers these are.
    XmlHelper(String text, SoapCall owner) throws SfException {
        this.owner = owner;
        if (text != null) {
            parse(text);
        }
    }

    /**
     * This also turns buffering off, so setBuffered must be called again after a reset.
     */
    void reset() {
        root = null;
        selected = null;
        buffered = false;
    }

    void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    void parse(String text) throws SfException {
        if (text == null) {
            throw new SfException(Messages.format("{0} has no answer to read.", ownerName()), "HY000", 0);
        }
        root = HttpCall.root(text);
        // Selecting the root here lets getText and count read the whole answer before any select.
        selected = root;
    }

    void select(String path) throws SfException {
        if (root == null) {
            throw new SfException(Messages.format("{0} has no answer to read {1} from.", ownerName(), path), "HY000", 0);
        }
        Element at = null;
        // Leading slashes are stripped, so "/jobInfo/id" and "jobInfo/id" both give the steps
        // jobInfo and id. The first step must equal the root's own local name, or the select
        // fails.
        for (String step : path.replaceAll("^/+", "").split("/")) {
            if (at == null) {
                at = step.equals(root.getLocalName()) ? root : null;
            } else if (step.matches("\\[\\d+\\]")) {
                List<Element> children = HttpCall.children(at);
                int n = Integer.parseInt(step.substring(1, step.length() - 1));
                at = n >= 1 && n <= children.size() ? children.get(n - 1) : null;
            } else {
                at = child(at, step);
            }
            if (at == null) {
                throw new SfException(Messages.format("The answer to {0} has no {1}.", ownerName(), path), "HY000", 0);
            }
        }
        selected = at;
        // Unbuffered, the root is dropped after one select, so a second select throws. The
        // selected element can still be read.
        if (!buffered) {
            root = null;
        }
    }

    String getText() {
        return selected == null ? null : selected.getTextContent();
    }

    String getName() {
        return selected == null ? null : selected.getLocalName();
    }

    // The child elements of the selected element.
    int count() {
        return selected == null ? 0 : HttpCall.children(selected).size();
    }

    /**
     * Returns the first child with this local name. Later children with the same name are reached
     * only by [n].
     */
    private static Element child(Element parent, String name) {
        for (Element child : HttpCall.children(parent)) {
            if (child.getLocalName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    private String ownerName() {
        return owner == null ? "The Bulk request" : owner.getClass().getSimpleName();
    }
}
