/*
 * An OCTET STRING element, tag 4, holding its content octets.
 */
package CyroLor;

class OctetString extends ParseNode {
    OctetString() {
        tag = 4;
    }

    OctetString(byte[] data) {
        this();
        this.data = data;
    }
}
