package CyroLor;

/**
 * A named resource of the script engine, such as a script, found through a ResourceContext.
 */
interface Resource {
    /**
     * Where the resource lies: its directory and full path.
     */
    ResourceInfo getInfo();

    void apply(ResourceContext c) throws SfException;
}
