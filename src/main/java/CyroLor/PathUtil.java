package CyroLor;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resource paths, which use / whatever the platform.
 */
final class PathUtil {
    private PathUtil() {
    }

    // Drops "." segments and folds ".." ones: a/./b/../c gives a/c.
    static String normalize(String path) {
        // A leading ".." that has nothing to fold into stays: ../a gives ../a.
        return uri(path).normalize().getPath();
    }

    /**
     * The relative path resolved against the current one, as a link in a page is: "b/c" against
     * "a/x.rsd" gives "a/b/c". The context's lookups are not involved: only the paths are joined.
     */
    static String resolve(ResourceContext c, String relative, String current) {
        // An empty relative path gives the current path unchanged.
        if (relative == null || relative.isEmpty()) {
            return current;
        }
        return uri(current).resolve(uri(relative)).getPath();
    }

    // The path as a URI, its spaces and other characters quoted.
    private static URI uri(String path) {
        try {
            // This constructor quotes illegal characters, so a space becomes %20 in the URI;
            // getPath gives it back decoded.
            return new URI(null, null, path, null);
        } catch (URISyntaxException e) {
            // Unchecked, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }
}
