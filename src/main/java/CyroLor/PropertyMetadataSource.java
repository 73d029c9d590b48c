package CyroLor;

/**
 * A table of connection properties: a flat array, 19 strings per property, starting with its name.
 */
interface PropertyMetadataSource {
    /**
     * Property k starts at index 19*k, its name first.
     */
    String[] getProperties();
}
