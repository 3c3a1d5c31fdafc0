/*
 * Tracks whether the device's default network is usable and publishes it as LiveData tied to an
 * activity's lifecycle. The constructor seeds UNINITIALIZED and registers the object as a
 * lifecycle observer. On ON_START it registers a default-network callback and posts a fresh
 * capability check; on ON_STOP it unregisters. Callback events then post CONNECTED or
 * DISCONNECTED, and isConnected bypasses the LiveData to query ConnectivityManager directly.
 */
package cc.diffusion.progression.android.service.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class NetworkStateServiceImpl implements NetworkStateService, LifecycleEventObserver {
    private final ConnectivityManager connectivityManager;
    private final MutableLiveData<NetworkState> networkStateLiveData = new MutableLiveData<>();
    private final ConnectivityManager.NetworkCallback networkCallback;

    public NetworkStateServiceImpl( AppCompatActivity activity) {
        connectivityManager = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // setValue is synchronous and must run on the main thread, so the constructor has to be
        // called there; later updates use postValue because network callbacks arrive on another
        // thread.
        networkStateLiveData.setValue(NetworkState.UNINITIALIZED);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Posts CONNECTED for any new default network without checking its capabilities,
                // unlike updateCurrentState.
                networkStateLiveData.postValue(NetworkState.CONNECTED);
            }

            @Override
            public void onLost(@NonNull Network network) {
                networkStateLiveData.postValue(NetworkState.DISCONNECTED);
            }

            @Override
            public void onUnavailable() {
                networkStateLiveData.postValue(NetworkState.DISCONNECTED);
            }
        };

        // addObserver brings the new observer up to the activity's current state, so an already
        // started activity still receives ON_START and registers the callback.
        activity.getLifecycle().addObserver(this);
    }

    @Override
    public LiveData<NetworkState> getNetworkStateLiveData() {
        return networkStateLiveData;
    }

    @Override
    public boolean isConnected() {
        // Asks the system each time instead of reading the LiveData, so the answer holds even
        // before the first callback.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void updateCurrentState() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            networkStateLiveData.postValue(NetworkState.DISCONNECTED);
            return;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // Missing capabilities count as disconnected; only a network with the internet capability
        // gives CONNECTED.
        boolean connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkStateLiveData.postValue(connected ? NetworkState.CONNECTED : NetworkState.DISCONNECTED);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            // Registering on every start and unregistering on every stop keeps one registration
            // per visible period; the explicit check posts a state even if no callback fires.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            updateCurrentState();
        } else if (event == Lifecycle.Event.ON_STOP) {
            try {
                // Unregistering a callback that is not registered throws, which is swallowed here.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
                // Already unregistered
            }
        }
    }
}
