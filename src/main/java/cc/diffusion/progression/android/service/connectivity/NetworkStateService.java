/*
 * Exposes the device's network state as LiveData for observers.
 */
package cc.diffusion.progression.android.service.connectivity;

import androidx.lifecycle.LiveData;

import java.util.Optional;

public interface NetworkStateService {
    LiveData<NetworkState> getNetworkStateLiveData();

    /**
     * Reads only the current LiveData value; before any value exists the null falls back to false.
     */
    default boolean isConnected() {
        return Optional.ofNullable(getNetworkStateLiveData().getValue())
                .map(NetworkState::isConnected)
                .orElse(false);
    }
}
