package CyroLor;

/**
 * What a request starts from: the connection it runs on and its input values.
 */
public class RequestOptions {
    private final ServiceContext connection;
    private final RecordMap inputs;

    public RequestOptions(ServiceContext connection, RecordMap inputs) {
        this.connection = connection;
        // Kept as given, so changes through getInputs reach the caller's map.
        this.inputs = inputs;
    }

    public ServiceContext getConnection() {
        return connection;
    }

    public RecordMap getInputs() {
        return inputs;
    }
}
