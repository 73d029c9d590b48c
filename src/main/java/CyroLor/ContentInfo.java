package CyroLor;

import java.util.Arrays;

/**
 * The outer CMS element: the content type and the content under an explicit [0]. It encodes with
 * indefinite lengths around an encrypted content still to be streamed in.
 */
class ContentInfo {
    ObjectIdentifier contentType = new ObjectIdentifier();
    ExplicitNode content = new ExplicitNode(0xA0, null);

    /**
     * contentOffset is where the encrypted content goes: just inside the last empty [0] of
     * indefinite length, since only definite-length DER follows that one.
     */
    EncodedMessage encode() {
        EncodedMessage message = new EncodedMessage();
        try {
            EncodingBuffer writer = new EncodingBuffer();
            // Tag 0x30 is the SEQUENCE that holds the type and then the content.
            SequenceNode.write(writer, 0x30, contentType, content);
            message.bytes = writer.toByteArray();
        } catch (EncodingException e) {
            throw new CmsException(e, 10220, "Unable to encrypt data");
        }
        byte[] open = TrailerElement.OPEN_CONTENT;
        // The search runs backwards, so the last match wins.
        for (int at = message.bytes.length - open.length; at >= 0; at--) {
            if (Arrays.equals(message.bytes, at, at + open.length, open, 0, open.length)) {
                // The offset is two bytes past the match's start. With no match, contentOffset is
                // left unset.
                message.contentOffset = at + 2;
                break;
            }
        }
        return message;
    }
}
