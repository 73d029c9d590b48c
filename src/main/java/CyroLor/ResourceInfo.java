package CyroLor;

/**
 * Where a resource is: its directory and its full path.
 */
final class ResourceInfo {
    /**
     * Both start as empty strings until they are set.
     */
    private String directory = "";
    private String path = "";

    void setDirectory(String directory) {
        this.directory = directory;
    }

    void setPath(String path) {
        this.path = path;
    }
}
