package CyroLor;

/**
 * A request of a Bulk job. When the server answers with an error, its body stays to be read:
 * the exceptionMessage of a Bulk API v1 error, say.
 */
final class JobRequest extends HttpRequest {
    private String errorResponse;

    JobRequest(RecordMap settings, java.net.Proxy proxy) {
        super(settings, proxy);
    }

    @Override
    public String send(String method) throws SfException {
        // It is cleared first, so an error body never outlives the send that got it.
        errorResponse = null;
        try {
            return super.send(method);
        } catch (ServiceError e) {
            // Only a ServiceError keeps its body; any other failure leaves it null.
            errorResponse = e.getResponse();
            throw e;
        }
    }

    // The body of the error response of the last send, or null.
    String getErrorResponse() {
        return errorResponse;
    }
}
