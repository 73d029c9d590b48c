/*
 * Holds one shared zero-length byte array, which cannot be changed since it has no elements.
 */
package CyroLor;

class Constants {
    static final byte[] EMPTY_BYTES = new byte[0];
}
