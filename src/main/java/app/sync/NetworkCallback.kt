package app.sync

import android.net.ConnectivityManager
import android.net.Network
import dev.dalsavik.App

/** Feeds connectivity into the workspace sync: a network coming up wakes the sync loops. */
class NetworkCallback(private val app: App) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val sync = app.workQueue
        sync.network.isOn = true
        sync.network.signal()
    }

    override fun onLost(network: Network) {
        app.workQueue.network.isOn = false
    }
}
