package hermes

/** One choice in the Hermes model picker: the provider and model sent with runs, and its label. */
data class ModelOption(
    @JvmField val provider: String,
    @JvmField val model: String,
    @JvmField val label: String = model,
)
