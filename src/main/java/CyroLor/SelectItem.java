package CyroLor;

/**
 * A field entry as the select list holds it.
 */
interface SelectItem extends FieldEntry {
}
