/*
 * Encodes the NULL value: universal tag 5 with no content octets.
 */
package CyroLor;

class NullNode extends ParseNode {
    NullNode() {
        tag = 5;
        data = new byte[0];
    }
}
