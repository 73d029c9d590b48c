package CyroLor;

/**
 * A CMS attribute: its type and a set of values.
 */
class Attribute extends SequenceNode {
    ObjectIdentifier type = new ObjectIdentifier();
    /**
     * 0x31 is the SET OF tag; each value is read as a generic node.
     */
    NodeSet<ParseNode> values = new NodeSet<>(0x31, ParseNode::new);

    @Override
    ParseNode[] fields() {
        return new ParseNode[] {type, values};
    }
}
