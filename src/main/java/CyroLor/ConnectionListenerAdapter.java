/*
 * Creates a Session that reports back to this object, and forwards each session callback to an
 * optional SessionListener, dropping it when no listener is set. The constructor builds the
 * session, then switches off logging, auto-commit and auto-flush while the session's initializing
 * flag is true, and clears the flag afterwards. quoteString hands quoting to the same session.
 */
package CyroLor;

/**
 * Receives the callbacks of a session and forwards each of them to an
 * optional listener.
 *
 * @see Session
 */
public class ConnectionListenerAdapter implements SessionCallback {

  private Session connection = null;
  private SessionListener listener = null;

  public ConnectionListenerAdapter() {
    this(null);
  }

  public ConnectionListenerAdapter(SessionListener listener) {
    this(listener, null);
  }

  /**
   * When socket is null, this adapter is passed as the session's second argument as well as its
   * callback.
   */
  public ConnectionListenerAdapter(SessionListener listener, Object socket) {
    this.listener = listener;

    try {
      // If the Session constructor or a later setter throws, the SessionException is rethrown
      // unchecked and construction fails.
      this.connection = new Session(this, (socket == null) ? this : socket);

      // The flag is true only for the three setter calls below; if one of them throws,
      // construction fails with the flag still set.
      this.connection.initializing = true;
      this.connection.setLoggingEnabled(false);
      this.connection.setAutoCommit(false);
      this.connection.setAutoFlush(false);

    } catch (SessionException e) {
      throw new SessionRuntimeException(e);
    }
    this.connection.initializing = false;
  }

  /** Quotes a given expression. */
  public String quoteString(final String expression) {
    try {
      // A checked SessionException from quoting surfaces as the unchecked SessionRuntimeException,
      // so callers need no throws clause.
      return connection.quote(expression);
    } catch (SessionException e) {
      throw new SessionRuntimeException(e);
    }
  }

  @Override
  public void onError(String op, String message, int code, String state) {
    // Every callback below follows this pattern: with no listener the event is ignored, otherwise
    // it is passed on with its arguments unchanged.
    if (listener != null)
      listener.onError(op, message, code, state);
  }

  @Override
  public void onNotice(String op, String message, String state) {
    if (listener != null)
      listener.onNotice(op, message, state);
  }

  @Override
  public void onDisconnect() {
    if (listener != null)
      listener.onDisconnect();
  }

  @Override
  public void onWarning(String op, String message, int code, String state) {
    if (listener != null)
      listener.onWarning(op, message, code, state);
  }

  @Override
  public void onStatus(int code, String state) {
    if (listener != null)
      listener.onStatus(code, state);
  }

  @Override
  public void onProperty(String op, String state) {
    if (listener != null)
      listener.onProperty(op, state);
  }

  @Override
  public void onRequest(String data, String operation, String first, String second) {
    if (listener != null)
      listener.onRequest(data, operation, first, second);
  }

  @Override
  public void onInfo(String op, String message, String state) {
    if (listener != null)
      listener.onInfo(op, message, state);
  }

  @Override
  public void onTrace(String op, String message, String state) {
    if (listener != null)
      listener.onTrace(op, message, state);
  }

  @Override
  public void onOutput(String op) {
    if (listener != null)
      listener.onOutput(op);
  }

  @Override
  public void onResponse(String data, String operation, String first, String second) {
    if (listener != null)
      listener.onResponse(data, operation, first, second);
  }

  @Override
  public void onColumn(int index, String name, int type, String typeName, String table, String schema,
                String label, int size) {
    if (listener != null)
      listener.onColumn(index, name, type, typeName, table, schema, label, size);
  }

}
