package screens

import app.terminal.Choice
import app.terminal.Receipt

/** Why the bridge found no agent for a draft; [reason] "not_an_operation" means it was a question. */
data class Mismatch(val reason: String, val message: String)

/** The steps of the delegate screen, in the order the screen moves through them. */
sealed class DelegateState

/** Writing the draft. */
data object Idle : DelegateState()

/** Asking the bridge which agent should take the draft. */
data object Searching : DelegateState()

/** No agent fits; the draft can be edited. */
data class NoMatch(val resolution: Mismatch) : DelegateState()

/** Picking among [candidates]; [index] is the highlighted one and [text] the instruction. */
data class Choosing(val index: Int, val text: String, val candidates: List<Choice>) : DelegateState()

/** The task is on its way. */
data object Sending : DelegateState()

/** What became of the task sent to [candidate]. */
data class Outcome(val candidate: Choice, val receipt: Receipt) : DelegateState()
