/*
 * Connection state with a fixed connected flag; UNINITIALIZED counts as not connected, so an
 * unknown state is treated as offline.
 */
package cc.diffusion.progression.android.service.connectivity;

public enum NetworkState {
    CONNECTED(true),
    DISCONNECTED(false),
    UNINITIALIZED(false);

    private final boolean connected;

    NetworkState(final boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
