@file:JvmName("ChatExtensions")

package app.chat

/** Kotlin `copy` with named arguments for the Java [PowerSettings]. */
fun PowerSettings.copy(
    wifiIdleMinutes: Int = this.wifiIdleMinutes,
    screenTimeoutSec: Int = this.screenTimeoutSec,
    brightness: Int = this.brightness,
    cellular: Boolean = this.cellular,
    stayReachable: Boolean = this.stayReachable
): PowerSettings = PowerSettings(wifiIdleMinutes, screenTimeoutSec, brightness, cellular, stayReachable)
