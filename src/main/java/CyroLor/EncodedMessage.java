package CyroLor;

/**
 * A message written around its content: the content goes in at contentOffset.
 */
class EncodedMessage {
    byte[] bytes;
    int contentOffset;
}
