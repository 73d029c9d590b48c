/*
 * Holds a SET OF element. While parsing, each member comes from the supplied factory through
 * createChild, and callers add members with add. On writing, an element not marked present writes
 * nothing. Otherwise each member is encoded on its own, the encodings are sorted and concatenated,
 * and the result is wrapped under the set's tag.
 */
package CyroLor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * A SET OF elements that the factory makes when parsing. It writes its members in DER order,
 * sorted by their encodings.
 */
class NodeSet<T extends ParseNode> extends ConstructedNode {
    private final Supplier<T> factory;

    NodeSet(int tag, Supplier<T> factory) {
        this.tag = tag;
        this.factory = factory;
    }

    void add(T member) {
        addChild(member);
    }

    void setIncluded(boolean included) {
        setPresent(included);
    }

    @Override
    protected ParseNode createChild() {
        return factory.get();
    }

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        if (!isPresent()) {
            return;
        }
        List<byte[]> members = new ArrayList<>();
        for (int i = 0; i < childCount(); i++) {
            members.add(getChild(i).encode());
        }
        // DER orders SET OF members by their encodings compared as unsigned octets: 0x80 sorts
        // after 0x7F, which a signed comparison would reverse.
        members.sort(Arrays::compareUnsigned);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        members.forEach(content::writeBytes);
        writer.writeBytes(ByteUtil.encodeTagged(tag, content.toByteArray()));
    }
}
