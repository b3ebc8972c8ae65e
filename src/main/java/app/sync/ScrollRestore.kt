package app.sync

import dev.dalsavik.workspace.WorkspaceActivity

/** Puts the workspace page back at [scrollY] after a redraw (posted to run after layout). */
class ScrollRestore(
    private val activity: WorkspaceActivity,
    private val scrollY: Int,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : Runnable {
    override fun run() {
        activity.scrollView?.scrollTo(0, scrollY)
    }
}
