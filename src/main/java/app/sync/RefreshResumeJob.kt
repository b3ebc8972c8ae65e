package app.sync

import dev.dalsavik.workspace.SharedChatActivity

/**
 * Each statusAlias emission triggers a resume refresh. The emitted values are ignored.
 */
class RefreshResumeJob(
    private val activity: SharedChatActivity,
) {
    suspend operator fun invoke() {
        // Collects for as long as the activity's scope lives; never returns normally.
        activity.chatService.statusAlias.collect { activity.render() }
    }
}
