package CyroLor;

/**
 * An error that Salesforce reported: a SOAP fault, an HTTP error status, or the errors of the rows
 * of a call. The message is the service's own text, such as "INVALID_FIELD: ...".
 */
public class ServiceError extends SfException {
    public ServiceError(String message) {
        super("Salesforce", message);
    }
}
