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
        try {
            return new URI(null, null, path, null).normalize().getPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The relative path resolved against the current one, as a link in a page is: "b/c" against
     * "a/x.rsd" gives "a/b/c". The context's lookups are not involved: only the paths are joined.
     */
    static String resolve(ResourceContext c, String relative, String current) {
        if (relative == null || relative.isEmpty()) {
            return current;
        }
        try {
            return new URI(null, null, current, null).resolve(new URI(null, null, relative, null)).getPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
