package CyroLor;

/**
 * The recipients of a PayloadCodec.
 */
class BodyElement extends NodeSet<RecipientInfo> {
    BodyElement() {
        // Each member is read as a RecipientInfo.
        super(0x31, RecipientInfo::new);
    }
}
