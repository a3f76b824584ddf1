/*
 * Callback that Core's constructor hands to native code, receiving string data.
 */
package mobile;

public interface Listener {
    void onMessage(String data);
}
