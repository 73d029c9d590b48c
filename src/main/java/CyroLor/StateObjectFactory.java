package CyroLor;

/**
 * Makes the context of a call that a procedure makes apart from its own: no inputs, and no
 * connection until one is set as its "connection" attribute.
 */
class StateObjectFactory {
    RequestContext create() {
        // Each call makes a new context, so attributes set on one never reach another.
        return new RequestContext(new RequestOptions(null, new RecordMap()));
    }
}
