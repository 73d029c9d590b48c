package CyroLor;

/**
 * The names a keyword may be written with, one per prefix.
 */
final class Namespace {
    private final String[] names;

    Namespace(String... names) {
        this.names = names;
    }

    // The name the element is written with, when it is one of these.
    String resolve(Element element) throws FeedConfigException {
        for (String name : names) {
            // Case is ignored in matching, but the element's own spelling is returned.
            if (name.equalsIgnoreCase(element.name())) {
                return element.name();
            }
        }
        // names must not be empty, because the first one names the error.
        throw new FeedConfigException(names[0], element.name() + " is not one of " + String.join(", ", names) + ".", element);
    }
}
