package sms

/** A text being composed: the recipient's number and the body. */
data class Draft(
    @JvmField val number: String = "",
    @JvmField val body: String = "",
) {
    /** The recipient, under the name the thread code uses. */
    val address: String get() = number

    fun isEmpty(): Boolean = number.isBlank() && body.isBlank()
}

/** The compose screen's draft edits, in the static form its Java helpers call. */
object ComposeDraft {
    /**
     * A copy with a new number and/or body; bit 1 of [mask] keeps the number, bit 2 keeps the
     * body.
     */
    @JvmStatic
    fun copy(draft: Draft, number: String?, body: String?, mask: Int): Draft = draft.copy(
        number = if (mask and 1 != 0) draft.number else number.orEmpty(),
        body = if (mask and 2 != 0) draft.body else body.orEmpty(),
    )
}
