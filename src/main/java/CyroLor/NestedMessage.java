package CyroLor;

/**
 * A message held in a field of another.
 */
class NestedMessage extends MessageBase {
    /** Takes the fields of the message in field; none when it is unset. */
    void decode(ParseNode field) {
        // Any other node, null included, leaves the fields as they are.
        if (field instanceof MessageBase) {
            copyFields((MessageBase) field);
        }
    }
}
