/*
 * Parses a constructed node's contents in steps. Each child comes from the subclass's createChild
 * and is parsed from the buffer. A child left incomplete when the data runs out is kept, and the
 * next call resumes it. The node completes when the children's bytes reach the declared length or,
 * for indefinite length, at a two-zero-byte marker.
 */
package CyroLor;

import java.util.Vector;

/**
 * Representation of an X.690 constructed TLV.
 */
abstract class ConstructedNode extends ParseNode {
    /**
     * Running total of child header plus content bytes across calls, compared against length for
     * definite-length nodes.
     */
    private int bytesConsumed = 0;
    Vector children = new Vector();

    public ConstructedNode() {
        tag = 0x31;
    }

    public void addChild(ParseNode n) {
        children.add(n);
    }

    public int childCount() {
        return children.size();
    }

    public ParseNode getChild(int i) {
        return (ParseNode) children.get(i);
    }

    @Override
    protected int parseChildren(byte[] data, int offset) {
        ParseNode child;
        while (!complete) {
            int count = children.size();
            // resume the last child if it is still incomplete, otherwise start a new one
            if ((count > 0) && !getChild(count - 1).complete) {
                child = getChild(count - 1);
            } else {
                child = createChild();
                children.add(child);
            }

            child.setParseContent(false);
            int result = child.parse(data, offset);

            if (!child.complete) {
                // The node stays incomplete, so a later call with more data resumes this same
                // child.
                return result;
            }

            child.finish();
            // result already points past the child, so the child's size only updates the byte
            // count, not the offset.
            offset = advanceAndCheckEnd(child.headerLength + child.length, data, result);
        }
        return offset;
    }

    protected abstract ParseNode createChild();

    protected int advanceAndCheckEnd(int bytes, byte[] data, int offset) {
        bytesConsumed += bytes;

        if (indefiniteLength) {
            // end-of-contents marker: two zero bytes
            if ((data.length > offset + 1) &&
                    (byteAt(data, offset) == 0) && (byteAt(data, offset + 1) == 0)) {
                complete = true;
                offset += 2;
            }
        } else if (bytesConsumed >= length) {
            complete = true;
        }
        return offset;
    }
}
