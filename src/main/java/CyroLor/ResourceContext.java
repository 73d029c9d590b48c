package CyroLor;

/**
 * Finds resources by their qualified name, prefix.basename.
 */
interface ResourceContext {
    Resource lookup(String qualifiedName) throws SfException;
}
