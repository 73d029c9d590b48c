package CyroLor;

/**
 * An error that Salesforce reported: a SOAP fault, an HTTP error status, or the errors of the rows
 * of a call. The message is the service's own text, such as "INVALID_FIELD: ...".
 */
public class ServiceError extends SfException {
    /**
     * The origin is always "Salesforce"; the message is the service's own text.
     */
    public ServiceError(String message) {
        super("Salesforce", message);
    }

    private String response;

    // The error of an HTTP response, whose body the caller may read further.
    public ServiceError(String message, String response) {
        // Keeps the body of the HTTP response; the one-argument constructor leaves it null.
        super("Salesforce", message);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
