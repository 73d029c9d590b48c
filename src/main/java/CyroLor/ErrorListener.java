/*
 * Callback interface receiving error codes with messages, raw data bytes, and detailed events.
 */
package CyroLor;

public interface ErrorListener
{
    void onError(int code, String message);

    void onData(byte data[]);

    void onEvent(int code, String message, int value, String first, String second, String third, int extra);
}
