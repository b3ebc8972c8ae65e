package dev.dalsavik.update

import app.net.UpdateRelease

/**
 * What the update screen shows. [active] while a check, download or install runs; [locked]
 * while the install runs (talking is held off then); [available] is the newer release found by
 * the last check; [progress] is the downloaded share in percent, -1 when unknown.
 */
data class UpdateState(
    @JvmField val active: Boolean = false,
    @JvmField val locked: Boolean = false,
    @JvmField val message: String = "",
    @JvmField val progress: Int = -1,
    @JvmField val available: UpdateRelease? = null
)
