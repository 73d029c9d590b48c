package CyroLor;

/**
 * A list of integer fields.
 */
class FieldList extends BoundedList {
    FieldList() {
        super(Integer.MAX_VALUE);
    }
}
