/*
 * Gives Java callers static entry points for making a coroutine scope, launching work in it and
 * cancelling it. Each launch overload wraps one job type in a suspend block run in the scope.
 */
package app.tasks

import app.scope.CoroutineScopeHolder
import app.sync.RefreshResumeJob
import app.sync.SendSharedChatJob
import app.sync.SharedChatPoller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Starting and stopping the jobs of a screen's scope. */
object Coroutines {
    @JvmStatic
    fun newScope(): CoroutineScopeHolder = CoroutineScopeHolder()

    @JvmStatic
    fun launch(scope: CoroutineScopeHolder, block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    @JvmStatic
    fun launch(scope: CoroutineScopeHolder, job: RefreshResumeJob): Job = scope.launch { job() }

    /**
     * The poller gets the launched coroutine's own scope, so its work runs in that coroutine.
     */
    @JvmStatic
    fun launch(scope: CoroutineScopeHolder, job: SharedChatPoller): Job = scope.launch { job.poll(this) }

    @JvmStatic
    fun launch(scope: CoroutineScopeHolder, job: SendSharedChatJob): Job = scope.launch { job() }

    /**
     * Coroutines launched after this start already cancelled, so use newScope for more work.
     */
    @JvmStatic
    fun cancel(scope: CoroutineScopeHolder) = scope.cancel()
}
