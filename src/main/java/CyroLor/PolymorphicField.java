package CyroLor;

/**
 * A reference field that may point to objects of several types: the row names the type and the
 * external id field by which the referenced record is found.
 */
final class PolymorphicField {
    public String fieldName;
    public String relationshipName;
    public String value;
    /**
     * The referenced object's type, chosen from the field's possible targets.
     */
    public String type;
    public String externalFieldName;
}
