package CyroLor;

/**
 * The version number that opens a PayloadCodec.
 */
class HeaderElement extends IntegerNode {
}
