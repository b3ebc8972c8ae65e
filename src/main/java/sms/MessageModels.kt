package sms

/** One part of a sent text: whether it was sent, and its delivery report. */
data class MessageItem(
    @JvmField val part: Int,
    @JvmField val state: SendState = SendState.WAITING,
    @JvmField val delivery: DeliveryState = DeliveryState.UNKNOWN,
    @JvmField val resultCode: Int? = null,
    @JvmField val errorCode: Int? = null,
) {
    fun withDelivery(value: DeliveryState): MessageItem = copy(delivery = value)
}

/**
 * A text this app sent (or is sending): its callback id and token (matched by the status
 * broadcasts), the recipient, the body and one [MessageItem] per part.
 */
data class TextMessage(
    @JvmField val id: String,
    @JvmField val token: String,
    @JvmField val address: String,
    @JvmField val body: String,
    @JvmField val items: List<MessageItem>,
    @JvmField val sentAt: Long = System.currentTimeMillis(),
    /** A received text (no parts to track). */
    @JvmField val incoming: Boolean = false,
    @JvmField val read: Boolean = true,
) {
    /** The part [part] changed by [change]; other parts are kept. */
    fun updateStatus(part: Int, change: (MessageItem) -> MessageItem): TextMessage =
        copy(items = items.map { if (it.part == part) change(it) else it })

    /** Whether every part has left WAITING. */
    fun isSettled(): Boolean = items.none { it.state == SendState.WAITING }

    fun isFailed(): Boolean = items.any { it.state == SendState.FAILED || it.delivery == DeliveryState.FAILED }

    fun isDelivered(): Boolean = items.isNotEmpty() && items.all { it.delivery == DeliveryState.DELIVERED }

    /** A one-line status for the thread. */
    fun statusText(): String = when {
        isFailed() -> "Not sent · tap to retry"
        !isSettled() -> "Sending…"
        isDelivered() -> "Delivered"
        items.any { it.delivery == DeliveryState.PENDING } -> "Sent · delivery pending"
        else -> "Sent"
    }

    companion object {
        /**
         * The sent result of one part: SENT when [ok], else FAILED, with the result and error
         * codes. [delivery] (bit 16 of [mask]) keeps the part's delivery state.
         */
        @JvmStatic
        fun copy(message: TextMessage, part: Int, ok: Boolean, resultCode: Int, errorCode: Int?, delivery: DeliveryState?, mask: Int): TextMessage =
            message.updateStatus(part) { item ->
                item.copy(
                    state = if (ok) SendState.SENT else SendState.FAILED,
                    resultCode = resultCode,
                    errorCode = errorCode,
                    delivery = if (mask and 16 != 0 || delivery == null) item.delivery else delivery,
                )
            }
    }
}

/** A saved recipient: a name and a number, and the thread the number belongs to. */
data class Recipient(
    @JvmField val name: String,
    @JvmField val address: String,
    @JvmField val threadId: String = address,
)

/** Phone number clean-up. */
object AddressNormalizer {
    /** Separators people type in numbers, dropped when a number is normalised. */
    @JvmField
    val REMOVABLE = Regex("[\\s().\\-/]")

    /** A number without separators; null when it keeps characters other than digits and a leading "+". */
    @JvmStatic
    fun normalize(raw: String): String? {
        val cleaned = REMOVABLE.replace(raw.trim(), "")
        return cleaned.takeIf { it.matches(Regex("\\+?[0-9]{3,15}")) }
    }
}
