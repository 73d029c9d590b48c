/*
 * Parse node with tag 48 that, after the base decode, unwraps three untagged nested nodes, each
 * parsed from the previous one's content. The innermost content is kept as ISO-8859-1 text.
 */
package CyroLor;

class TextPayload extends ParseNode {

    public String decodedText = "";

    public TextPayload() {
        super();
        tag = 48;
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        int pos = super.decode(buffer, offset);
        ParseNode stream = new ParseNode();
        stream.setTagged(false);
        stream.parse(content);
        ParseNode sdu = new ParseNode();
        sdu.setTagged(false);
        sdu.parse(stream.content);
        ParseNode msgPayload = new ParseNode();
        msgPayload.setTagged(false);
        msgPayload.parse(sdu.content);
        // Only the string conversion is guarded: on failure the text stays empty. The returned
        // position comes from the base decode alone.
        try {
            decodedText = new String(msgPayload.content, "ISO-8859-1");

        } catch (Exception ex) {
            decodedText = "";

        }
        return pos;

    }

}
