package CyroLor;

/**
 * The same table contract under the name that half of the tables implement.
 */
interface ConnectionPropertySource extends PropertyMetadataSource {
}
