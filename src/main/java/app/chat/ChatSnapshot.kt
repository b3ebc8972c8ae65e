package app.chat

/**
 * What the chat screens show: the active conversation (its id, messages, draft, title and scroll
 * place) and the summaries of all conversations, newest first.
 */
data class ChatSnapshot(
    @JvmField val id: String,
    @JvmField val messages: List<ChatMessage>,
    @JvmField val draft: String,
    @JvmField val title: String,
    @JvmField val scrollY: Int,
    @JvmField val followLatest: Boolean,
    @JvmField val conversations: List<ConversationSummary>
) {
    /** The id of the active conversation. */
    val activeId: String get() = id
}

/** One row of the chat list: the title, the last message's text cut to 100 characters, and when it changed. */
data class ConversationSummary(
    @JvmField val id: String,
    @JvmField val title: String,
    @JvmField val lastMessage: String,
    @JvmField val updatedAt: Long
) {
    /** The title, under the name the rename dialog reads. */
    @JvmField
    val name: String = title
}
