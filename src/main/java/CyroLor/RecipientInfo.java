package CyroLor;

/**
 * KeyTransRecipientInfo: version 0 names the recipient's certificate by issuer and serial number,
 * version 2 by subject key identifier; then the key's wrapping algorithm and the wrapped key.
 */
class RecipientInfo extends SequenceNode {
    IntegerNode type = new IntegerNode();
    IssuerAndSerial issuerAndSerial = new IssuerAndSerial();
    OctetString subjectKeyId = new OctetString();
    AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier();
    OctetString encryptedKey = new OctetString();

    RecipientInfo() {
        // 0x80 is the context-specific tag [0], which replaces the OCTET STRING tag for the
        // subject key identifier.
        subjectKeyId.tag = 0x80;
    }

    @Override
    ParseNode[] fields() {
        // Only one recipient identifier is encoded. Set type before fields is called, since any
        // value but 2 picks issuer and serial.
        return new ParseNode[] {type, type.value == 2 ? subjectKeyId : issuerAndSerial, keyEncryptionAlgorithm, encryptedKey};
    }

    static class IssuerAndSerial extends SequenceNode {
        DerNode issuer = new DerNode();
        IntegerNode serialNumber = new IntegerNode();

        @Override
        ParseNode[] fields() {
            return new ParseNode[] {issuer, serialNumber};
        }
    }
}
