package dev.dalsavik

/**
 * The side button as the app sees it. The button reader sets [PushToTalkState.held] on press and
 * clears it on release; Home sends nothing typed while it is held.
 */
class PushToTalk {
    @JvmField
    val state = PushToTalkState()
}

class PushToTalkState {
    @Volatile
    @JvmField
    var held = false
}
