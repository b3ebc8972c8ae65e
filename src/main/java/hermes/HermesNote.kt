package hermes

/** A note the Hermes agent left for the user, shown on Home until dismissed. */
data class HermesNote(
    @JvmField val id: String,
    @JvmField val text: String,
    @JvmField val createdAt: Long = 0L,
)
