package app.drawer

import android.content.Intent
import android.provider.Settings

/**
 * Tap action of the status sheet's network tiles: [target] 0 opens the Wi-Fi settings, 1 the
 * Tailscale app (or its store page when it isn't installed).
 */
internal class NetworkTileAction(private val sheet: StatusSheet, private val target: Int) : () -> Unit {
    override fun invoke() {
        val intent = when (target) {
            0 -> Intent(Settings.ACTION_WIFI_SETTINGS)
            else -> sheet.context.packageManager.getLaunchIntentForPackage(TAILSCALE)
                ?: Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=$TAILSCALE"))
        }
        sheet.openExternal(intent)
    }

    private companion object {
        const val TAILSCALE = "com.tailscale.ipn"
    }
}
