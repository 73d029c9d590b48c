package CyroLor;

/**
 * Refers to a resource by name and delegates to it once attached to a
 * context.
 */
class ResourceReference
        implements Resource
{
    private String qualifiedName = null;
    private String resourceName = null;
    private String path = null;
    private Resource delegate = null;

    public ResourceReference(String resourceName, String path)
        throws SfException
    {
        this.resourceName = resourceName;
        this.path = path;
       // The lookup key is the prefix and base name of resourceName, joined with a dot.
       qualifiedName = NameUtil.getPrefix(resourceName) + "." + NameUtil.getBaseName(resourceName);
    }

    public boolean isAttached()
    {
        return (delegate != null);
    }

    public void attachDelegate(ResourceContext c)
        throws SfException
    {
        // Until this is called, getInfo and apply have no delegate to call.
        delegate = c.lookup(qualifiedName);
        configureLocation(c, delegate, path, resourceName);
    }

    @Override
    public ResourceInfo getInfo()
    {
        return delegate.getInfo();
    }

    @Override
    public void apply(ResourceContext c)
            throws SfException
    {
        delegate.apply(c);
    }

    /**
     * Sets the directory and the path of a resource, resolved from the
     * relative path and the current path.
     * @param c
     * @param newResource
     * @param relResourcePath
     * @param origURIPath  Current resource path.
     */
    public static void configureLocation(ResourceContext c,
                Resource newResource, String relResourcePath,
                String origURIPath)
    {
        try
        {
            origURIPath = PathUtil.normalize(PathUtil.resolve(c, relResourcePath, origURIPath));
            int i = origURIPath.lastIndexOf('/');
            // A slash at index 0 or no slash at all leaves the directory empty.
            if (i > 0)
                relResourcePath = origURIPath.substring(0, i);
            else
                relResourcePath = "";
        }
        catch (Exception ex)
        {
            // keep the paths as given
        }

        newResource.getInfo().setDirectory(relResourcePath);
        newResource.getInfo().setPath(origURIPath);
    }
}
