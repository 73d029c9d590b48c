/*
 * Context class that either uses the default base setup or passes RequestOptions to BaseContext.
 */
package CyroLor;

public class RequestContextBase extends BaseContext
{
    public RequestContextBase() {
    }
    
    public RequestContextBase(final RequestOptions opt) {
        super(opt);
    }
}
