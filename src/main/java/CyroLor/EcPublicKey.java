package CyroLor;

/**
 * An EC public key: its named curve and its encoded point. CMS cannot wrap a key with one by key
 * transport, so CryptoProvider refuses it by this description.
 */
class EcPublicKey {
    private String curve;
    private byte[] point;

    void setCurve(String curve) {
        this.curve = curve;
    }

    void setPoint(byte[] point) {
        this.point = point;
    }

    @Override
    public String toString() {
        // Both setters must run first, because a null point throws here. An uncompressed P-256
        // point, for example, is 65 octets.
        return "an EC key on curve " + curve + " (" + point.length + "-octet point)";
    }
}
