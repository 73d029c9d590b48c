package CyroLor;

/**
 * An element read whole: its tag and its content octets.
 */
class StructValue {
    int tag;
    byte[] content;

    /**
     * Overwrites both fields with the reader's current element.
     */
    void decode(ValueReader reader) {
        tag = reader.getTag();
        content = reader.getBytes();
    }
}
