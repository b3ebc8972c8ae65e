package hermes

/**
 * One Hermes run as tracked on the phone. [runId] is the operation id sent with the submission
 * (the server's run id is learnt through [submissionId]); [request] is the submitted JSON body.
 * [status] is one of submitting, queued, running, stopping, waiting_for_approval, completed,
 * failed, cancelled, interrupted, submission_unknown. [result] is the reply text streamed so far
 * (the final output once completed), [notice] a short live note (tool in use, interim text).
 */
data class HermesRun(
    @JvmField val runId: String,
    @JvmField val model: String,
    @JvmField val sessionId: String?,
    @JvmField val request: String,
    @JvmField val createdAt: Long,
    @JvmField val reachable: Boolean,
    @JvmField val updatedAt: Long,
    @JvmField val secure: Boolean,
    @JvmField val local: Boolean,
    @JvmField val submissionId: String,
    @JvmField val status: String,
    @JvmField val sequence: Long,
    @JvmField val result: String,
    @JvmField val error: String,
    @JvmField val notice: String,
    @JvmField val approval: ApprovalInfo?,
    @JvmField val truncated: Boolean,
    @JvmField val saved: Boolean,
    @JvmField val provider: String,
    @JvmField val runtimeModel: String,
) {
    /** Same as [runId], under the name the submit code uses. */
    @JvmField
    val id: String = runId

    /** Same as [result], under the name the event code uses. */
    @JvmField
    val output: String = result

    /** The input text of the request, or "" when it cannot be read. */
    val input: String
        get() = runCatching { org.json.JSONObject(request).optString("input") }.getOrDefault("")

    /** The run ended for good. */
    fun isTerminal(): Boolean = status in TERMINAL

    /** Same as [isTerminal]. */
    fun isFinished(): Boolean = isTerminal()

    /** Same as [isTerminal]. */
    fun isDone(): Boolean = isTerminal()

    val done: Boolean get() = isTerminal()

    /** Still going on the server (or not yet known to have started). */
    fun isRunning(): Boolean = status in RUNNING

    /** Live: running, and the server has accepted it. */
    fun isLive(): Boolean = isRunning() && status != "submitting" && status != "submission_unknown"

    /** A submission whose fate is unknown can be checked when the server was reachable. */
    val checkable: Boolean get() = reachable && runId.isNotBlank()

    /** A run can be asked to stop once the server knows it. */
    val stoppable: Boolean get() = isLive() && submissionId.isNotBlank()

    /** The live note, or the error once the run failed. */
    val detail: String get() = notice.ifBlank { if (status == "failed" || status == "interrupted") error else "" }

    /** How long ago the run was created, e.g. "3 min ago"; "" without a time. */
    val age: String
        get() {
            if (createdAt <= 0L) return ""
            val minutes = (System.currentTimeMillis() - createdAt) / 60_000L
            return when {
                minutes < 1 -> "just now"
                minutes < 60 -> "$minutes min ago"
                minutes < 60 * 24 -> "${minutes / 60} h ago"
                else -> "${minutes / (60 * 24)} d ago"
            }
        }

    /** A title for the run: the start of the request text, or "<agent> task". */
    fun title(agentName: String): String =
        input.trim().replace('\n', ' ').take(80).ifBlank { "$agentName task" }

    /** The status line for a chat turn following this run; settings name the agent when a String. */
    fun withConfig(settings: Any?): String = describe(settings as? String ?: "Hermes")

    /** One line about the state of the run for the Home banner. */
    fun describe(agentName: String): String = when (status) {
        "submitting" -> "Sending to $agentName"
        "queued" -> "Queued"
        "running" -> notice.ifBlank { "$agentName is working" }
        "stopping" -> "Stopping"
        "waiting_for_approval" -> approval?.summary ?: "Approval needed"
        "completed" -> if (saved) "Done" else "Done · open Chats to read the result"
        "failed" -> error.ifBlank { "Failed" }
        "cancelled" -> "Stopped"
        "interrupted" -> "Interrupted"
        "submission_unknown" -> "Open Hermes to check the submission"
        else -> status.replace('_', ' ')
    }

    companion object {
        @JvmField
        val TERMINAL: Set<String> = setOf("completed", "failed", "cancelled", "interrupted")

        @JvmField
        val RUNNING: Set<String> = setOf("submitting", "queued", "running", "stopping", "waiting_for_approval", "submission_unknown")

        /**
         * Java-side partial copy of the fields the run events change. A set bit of [mask] keeps
         * the run's own value: 512 submissionId, 1024 status, 2048 sequence, 4096 result,
         * 8192 error, 16384 notice, 32768 approval, 65536 truncated, 131072 saved,
         * 262144 provider, 524288 runtimeModel (bits 0-8 are always kept).
         */
        @JvmStatic
        fun copyWith(
            run: HermesRun, submissionId: String?, status: String?, sequence: Long, result: String?,
            error: String?, notice: String?, approval: ApprovalInfo?, truncated: Boolean, saved: Boolean,
            provider: String?, runtimeModel: String?, mask: Int,
        ): HermesRun = run.copy(
            submissionId = if (mask and 512 != 0) run.submissionId else submissionId.orEmpty(),
            status = if (mask and 1024 != 0) run.status else status.orEmpty(),
            sequence = if (mask and 2048 != 0) run.sequence else sequence,
            result = if (mask and 4096 != 0) run.result else result.orEmpty(),
            error = if (mask and 8192 != 0) run.error else error.orEmpty(),
            notice = if (mask and 16384 != 0) run.notice else notice.orEmpty(),
            approval = if (mask and 32768 != 0) run.approval else approval,
            truncated = if (mask and 65536 != 0) run.truncated else truncated,
            saved = if (mask and 131072 != 0) run.saved else saved,
            provider = if (mask and 262144 != 0) run.provider else provider.orEmpty(),
            runtimeModel = if (mask and 524288 != 0) run.runtimeModel else runtimeModel.orEmpty(),
            updatedAt = System.currentTimeMillis(),
        )
    }
}
