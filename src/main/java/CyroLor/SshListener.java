package CyroLor;

/**
 * The events of an SSH session. An array argument carries the listener's answer back. SshSession
 * reports the banner, prompts, the server's host key, the command's output and errors; the others
 * are for sessions that trace.
 */
public interface SshListener {
    void onMessage(int code, String message);

    void onDebug(int code, String message);

    void onWarning(int code, String text);

    void onError(int code, String text, String exception);

    /** The server's banner, one line an element. */
    void onBanner(String[] lines);

    /** A keyboard-interactive prompt: the listener puts its answer in response[0]. */
    void onPrompt(String name, String instruction, String prompt, String[] response, boolean echo);

    /** The server's host key: the listener sets accept[0] to take it, else the connection ends. */
    void onKeyboardInteractive(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer,
            String status, boolean[] accept);

    /** What the command wrote to its standard error. */
    void onStderr(String text);

    /** What the command wrote to its standard output. */
    void onData(byte[] data);

    void onExtendedData(byte[] data);
}
