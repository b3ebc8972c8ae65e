package app.drawer

/** One entry of an agent's model menu; [note] is a short tag such as "newest". */
data class ModelOption(val id: String, val label: String, val note: String?)

/**
 * What the model picker knows about one agent kind: its model menu, the text commands that switch
 * the model and the effort (null when the agent has none), the efforts it accepts, and the command
 * that opens its own model menu when it can't be switched by text.
 */
data class ModelConfig(
    val models: List<ModelOption>,
    val modelCommand: ((String) -> String)?,
    val effortCommand: ((String) -> String)? = null,
    val efforts: List<String> = emptyList(),
    val command: String? = null,
)
