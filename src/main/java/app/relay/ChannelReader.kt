package app.relay

import kotlinx.coroutines.CancellationException

/**
 * Runs one more stream pass for every signal received on
 * [HerdrConnection.events]. A failed pass is reported to the owner unless it
 * was a cancellation; either way the reader keeps waiting for the next signal.
 */
internal class ChannelReader(private val owner: HerdrConnection) {
    suspend operator fun invoke() {
        for (signal in owner.events) {
            val failure = runCatching {
                owner.runStream(owner.credentials())
            }.exceptionOrNull()
            // runCatching also catches CancellationException, so it is filtered out here instead
            // of being reported as a failure.
            if (failure != null && failure !is CancellationException) {
                owner.reportFailure(failure.message)
            }
        }
    }
}
