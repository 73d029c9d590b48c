package CyroLor;

/**
 * The SOAP endpoints of a session: the API that the calls go to, and the Metadata API.
 */
public class EndpointInfo {
    private final Address endpoint;
    private final Address metadata;

    /**
     * Both URLs are kept as given; text() strips trailing slashes when it is read. A null URL
     * fails only there.
     */
    public EndpointInfo(String endpoint, String metadata) {
        this.endpoint = new Address(endpoint);
        this.metadata = new Address(metadata);
    }

    public Address endpoint() {
        return endpoint;
    }

    public Address metadata() {
        return metadata;
    }

    public static class Address {
        private final String url;

        Address(String url) {
            this.url = url;
        }

        // With a trailing slash, ready for a path to be added.
        public String text(boolean trailingSlash) {
            // Every trailing slash goes, however many there are, so ".../u//" gives ".../u/" or
            // ".../u".
            String bare = url.replaceAll("/+$", "");
            return trailingSlash ? bare + "/" : bare;
        }
    }
}
