package hermes

/**
 * A question the Hermes agent asks before it goes on (an `approval.request` event): the request
 * id, the question, the command or other details, and the offered choices.
 */
data class ApprovalInfo(
    @JvmField val approvalRequest: String,
    @JvmField val question: String,
    @JvmField val details: String = "",
    @JvmField val choices: Set<String> = emptySet(),
) {
    /** The id an answer is sent for. */
    val id: String get() = approvalRequest

    /** The text shown in the approval dialog: the question, then the details. */
    val prompt: String
        get() = listOf(question, details).filter { it.isNotBlank() }.joinToString("\n\n")

    /** One short line for a banner. */
    val summary: String
        get() = (question.ifBlank { details }).lineSequence().firstOrNull().orEmpty().take(120)
}
