package CyroLor;

/**
 * AuthEnvelopedData: a PayloadCodec whose content is authenticated as well, with the attributes
 * authenticated beside it and the MAC after them.
 */
class AuthEnvelopedPayload extends PayloadCodec {
    NodeSet<Attribute> authAttributes = new NodeSet<>(0xA1, Attribute::new);
    OctetString mac = new OctetString();

    AuthEnvelopedPayload() {
        // Left out until decoding finds the attributes.
        authAttributes.setIncluded(false);
    }

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        SequenceNode.write(writer, tag, header, body, trailer, authAttributes, mac);
    }

    @Override
    int decodeRemainder(byte[] buffer, int offset) {
        offset = authAttributes.parse(buffer, offset);
        // The attributes are optional, so they are included only when they parsed.
        authAttributes.setIncluded(authAttributes.valid);
        // The MAC is read first; the rest of PayloadCodec is decoded from where it ends.
        return super.decodeRemainder(buffer, mac.parse(buffer, offset));
    }
}
