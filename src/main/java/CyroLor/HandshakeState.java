package CyroLor;

/**
 * Where a SecureChannel stands: passing plain data (IDLE), in the TLS handshake, or done.
 */
enum HandshakeState {
    /**
     * The start state: no handshake has begun, so data passes as it is.
     */
    IDLE_STATE,
    WAIT_CLIENT_HELLO_STATE,
    RECV_CLIENT_HELLO_STATE,
    SENT_SERVER_HELLO_STATE,
    RECV_KEY_CHANGE_STATE,
    HAND_SHAKE_DONE_STAGE
}
