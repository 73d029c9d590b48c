package CyroLor;

/**
 * The field entries that a clause names.
 */
final class ItemGroup extends ItemList<FieldEntry> {
}
