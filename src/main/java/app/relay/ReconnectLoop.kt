package app.relay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [HerdrConnection]'s connect → stream → backoff loop. A 401 from the bridge
 * unpairs and ends the loop; any other failure is reported and followed by a
 * reconnect after an exponentially growing delay.
 */
internal class ReconnectLoop(private val owner: HerdrConnection) {
    suspend fun run(scope: CoroutineScope) {
        scope.launch {
            ChannelReader(owner)()
        }

        // Waits run 1, 2, 4, 8, 16, then 30 seconds after every later failure.
        var delay = 1_000L
        while (scope.isActive) {
            // Without stored credentials the loop ends and does not reconnect.
            val session = owner.credentials() ?: return
            try {
                owner.runStream(session)
                if (owner.state.connection == ConnectionState.UNPAIRED) return
                // Then follow the event stream until it ends or the connection is released.
                withContext(Dispatchers.IO) { owner.followEvents(session) }
                // A stream that ended normally resets the backoff to one second.
                delay = 1_000L
                withContext(Dispatchers.IO) {
                    owner.checkSession(session)
                }
            } catch (e: ApiError) {
                // Only 401 unpairs; other statuses back off and retry.
                if (e.status == 401) {
                    owner.unpair("This R1's access was revoked on the bridge.")
                    return
                }
                owner.reportFailure(e.message)
            } catch (e: Exception) {
                // A failure raised while the scope is being cancelled is not reported.
                if (!scope.isActive) return
                owner.reportFailure(e.message)
            }
            if (!scope.isActive) return
            owner.state.setConnection(ConnectionState.RECONNECTING)
            owner.bumpRevision()
            delay(delay)
            // Double the wait after each attempt, capped at 30 seconds.
            delay = (delay * 2).coerceAtMost(30_000L)
        }
    }
}
