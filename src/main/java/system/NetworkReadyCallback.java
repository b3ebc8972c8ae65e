/*
 * Watches capability changes and calls LocationTracker.onReady(TRUE) the first time a network with
 * internet capability qualifies. A VPN qualifies only when it also runs over one of the transports
 * listed in NetworkWaiter.
 */
package system;

import kotlin.jvm.internal.Intrinsics;
import location.LocationTracker;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports readiness once, the first time a network with the internet
 * capability shows up.
 */
public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Only the thread that flips this flag from false to true notifies, so repeated events give
     * one onReady call.
     */
    public final AtomicBoolean notified;
    public final LocationTracker callback;

    public NetworkReadyCallback(AtomicBoolean notified, LocationTracker callback) {
        this.notified = notified;
        this.callback = callback;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "caps");
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // A VPN only counts when it also has one of the listed transports
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                // Only the first five entries are checked; a VPN matching none of them returns
                // without notifying.
                int[] transports = NetworkWaiter.transports;
                int i = 0;
                while (true) {
                    if (i >= 5) {
                        return;
                    }
                    if (caps.hasTransport(transports[i])) {
                        break;
                    }
                    i++;
                }
            }
            if (this.notified.compareAndSet(false, true)) {
                this.callback.onReady(Boolean.TRUE);
            }
        }
    }
}
