package CyroLor;

import java.io.ByteArrayOutputStream;

/**
 * EncryptedContentInfo: the content type, the content encryption algorithm and the encrypted
 * content. It writes the content as an empty [0] of indefinite length, left open for the
 * encrypted octets that CmsEncryptingStream streams in.
 */
class TrailerElement extends SequenceNode {
    /**
     * A0 is a constructed [0] and 80 its indefinite length; the two zero bytes are an
     * end-of-contents.
     */
    static final byte[] OPEN_CONTENT = {(byte) 0xA0, (byte) 0x80, 0, 0};

    ObjectIdentifier contentType = new ObjectIdentifier();
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
    /** As parsed: a [0], primitive or split into OCTET STRINGs. */
    ParseNode encryptedContent = new ParseNode() {
        @Override
        public void writeTo(EncodingBuffer writer) {
            writer.writeBytes(OPEN_CONTENT);
        }
    };
    private final ParserContext context;

    TrailerElement() {
        this(null);
    }

    /** The context gets the encrypted content when it is parsed. */
    TrailerElement(ParserContext context) {
        this.context = context;
        // Kept as octets: the chunks of a constructed [0] are read by octets().
        encryptedContent.setParseContent(false);
    }

    @Override
    ParseNode[] fields() {
        return new ParseNode[] {contentType, algorithm, encryptedContent};
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        // The fields are decoded first, so encryptedContent is filled before it is read.
        int end = super.decode(buffer, offset);
        // Only a parse given a context and a valid [0] hands the content on; with the no-argument
        // constructor nothing is reported.
        if (context != null && encryptedContent.valid) {
            context.onContent(octets(encryptedContent));
        }
        return end;
    }

    private static byte[] octets(ParseNode content) {
        // 0x80 is a primitive [0], whose data are already the octets.
        if (content.tag == 0x80) {
            return content.data;
        }
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        // A constructed [0] holds OCTET STRING chunks back to back; each parse returns the offset
        // after its chunk, and the contents are joined in order.
        for (int offset = 0; offset < content.data.length; ) {
            ParseNode chunk = new ParseNode();
            offset = chunk.parse(content.data, offset);
            octets.writeBytes(chunk.data);
        }
        return octets.toByteArray();
    }
}
