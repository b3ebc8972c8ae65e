package system

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean
import location.LocationTracker

/** Waits for a network with internet access, as the radios come back after sleeping. */
class NetworkWaiter(private val context: Context) {

    /**
     * Suspends until a network with internet access shows up, at most [timeoutMs] (0 waits 10 s);
     * true when one did.
     */
    suspend fun resume(timeoutMs: Long): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val tracker = LocationTracker()
        val callback = NetworkReadyCallback(AtomicBoolean(false), tracker)
        return try {
            connectivity.registerDefaultNetworkCallback(callback)
            tracker.await(if (timeoutMs > 0) timeoutMs else 10_000L)
        } catch (e: RuntimeException) {
            false
        } finally {
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
    }

    companion object {
        /** The transports that make a VPN count as a real network: Wi-Fi, cellular, ethernet, Bluetooth, USB. */
        @JvmField
        val transports = intArrayOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_BLUETOOTH,
            NetworkCapabilities.TRANSPORT_USB
        )
    }
}
