package CyroLor;

/**
 * The ResponseBytes of an OCSP response: the response's type and its DER octets (for
 * id-pkix-ocsp-basic, a BasicOCSPResponse).
 */
class ResponseExtensions {
    String responseType;
    byte[] response;

    void decode(Asn1Decoder decoder) {
        // The outer SEQUENCE's tag and length are read first; its contents follow as the type OID,
        // then the octets, in that order.
        decoder.readTag();
        decoder.readLength();
        responseType = ObjectIdentifier.toText(decoder.getBytes());
        response = decoder.getBytes();
        decoder.endSequence();
    }
}
