package CyroLor;

/**
 * A keyword of a script is written wrongly; the message names the script.
 */
class FeedConfigException extends SfException {
    FeedConfigException(String name, String message, Element element) {
        super(name, element == null ? message : message + " (" + element.location.path + ")");
    }
}
