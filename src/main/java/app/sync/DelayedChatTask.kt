package app.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Waits for the task at most its timeout, then runs the delayed step on the main thread. */
internal suspend fun runDelayedChatTask(task: DelayedChatTask, delayMs: Long) {
    // On timeout this returns null, and the delayed step still runs.
    withTimeoutOrNull(task.timeoutMs) { task.awaitReady() }
    withContext(Dispatchers.Main) { task.runDelayed(delayMs) }
}

/** A chat step that waits for something to be ready, then runs after a delay on the main thread. */
interface DelayedChatTask {
    /** How long [awaitReady] may take before the step runs anyway. */
    val timeoutMs: Long

    suspend fun awaitReady()

    fun runDelayed(delayMs: Long)
}
