package app.scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A screen's coroutine scope: main thread, one failing job does not cancel the others. */
class CoroutineScopeHolder : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
