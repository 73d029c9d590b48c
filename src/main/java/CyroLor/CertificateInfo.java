package CyroLor;

import java.util.Arrays;

/**
 * The parts of an X.509 certificate that CMS needs: the issuer, the serial number and the public
 * key. An RSA key is parsed into an RsaKeyNode; any other key keeps its octets in data.
 */
class CertificateInfo extends SequenceNode {
    private static final String RSA = "1.2.840.113549.1.1.1";

    Tbs tbs = new Tbs();

    @Override
    ParseNode[] fields() {
        return new ParseNode[] {tbs};
    }

    void decode(byte[] certificate) {
        parse(certificate);
        ParseNode key = tbs.publicKeyInfo.publicKey;
        // A BIT STRING's first octet counts the unused bits, none in a key.
        byte[] octets = Arrays.copyOfRange(key.data, 1, key.data.length);
        if (RSA.equals(tbs.publicKeyInfo.algorithm.oid.value)) {
            // Only an RSA key is parsed further, and its RsaKeyNode takes the place of the raw
            // node in the tree.
            key = new RsaKeyNode();
            key.parse(octets);
            tbs.publicKeyInfo.publicKey = key;
        }
        // Either way, data holds the key without the unused-bits octet.
        key.data = octets;
    }

    /** TBSCertificate, up to the subject's public key. */
    static class Tbs extends SequenceNode {
        ExplicitNode version = new ExplicitNode(0xA0, new IntegerNode());
        IntegerNode serialNumber = new IntegerNode();
        AlgorithmIdentifier signature = new AlgorithmIdentifier();
        DerNode issuer = new DerNode();
        /**
         * The validity is kept unparsed.
         */
        ParseNode validity = new ParseNode();
        DerNode subject = new DerNode();
        KeyInfo publicKeyInfo = new KeyInfo();

        @Override
        ParseNode[] fields() {
            // Fields are parsed in this order, which follows the DER sequence.
            return new ParseNode[] {version, serialNumber, signature, issuer, validity, subject, publicKeyInfo};
        }
    }

    /** SubjectPublicKeyInfo. */
    static class KeyInfo extends SequenceNode {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
        ParseNode publicKey = new ParseNode();

        @Override
        ParseNode[] fields() {
            return new ParseNode[] {algorithm, publicKey};
        }
    }
}
