package app.chat

/**
 * One line of the battery record: when ([timeMillis], wall clock), what happened ([event], such
 * as "screen_off" or "screen_on"), the battery [level] in percent, whether it was [charging] and
 * whether the radios were kept on ([radiosOn]).
 */
data class PowerSample(
    @JvmField val timeMillis: Long,
    @JvmField val event: String,
    @JvmField val level: Int,
    @JvmField val charging: Boolean,
    @JvmField val radiosOn: Boolean
)
