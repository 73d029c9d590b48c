package CyroLor;

/**
 * The listener a Session reports to; ConnectionListenerAdapter is one and passes the events on.
 */
interface SessionCallback extends SessionListener {
}
