package CyroLor;

/**
 * The checked error of the bundled components: a numeric code beside the message.
 */
class ComponentException extends Exception {
    final int code;

    ComponentException(int code, String message) {
        // The cause is left null here, so getCause() returns null for this form.
        this(code, message, null);
    }

    ComponentException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
