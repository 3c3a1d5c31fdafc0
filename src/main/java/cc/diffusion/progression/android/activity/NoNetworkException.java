/*
 * Signals that no network connection was available, with a default or custom message.
 */
package cc.diffusion.progression.android.activity;

public class NoNetworkException extends Exception {
    public NoNetworkException() {
        super("No network connection available");
    }

    public NoNetworkException(String message) {
        super(message);
    }
}
