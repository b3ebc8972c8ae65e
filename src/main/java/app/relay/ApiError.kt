package app.relay

/**
 * An error answer of the bridge: its envelope's [code] and [message] and the HTTP status
 * (0 when the request never got an answer).
 */
open class ApiError(
    @JvmField val code: String,
    message: String,
    @JvmField val httpStatus: Int,
) : RuntimeException(message) {
    /** Same as [httpStatus]. */
    @JvmField val status: Int = httpStatus

    /** The bridge no longer knows this phone. */
    val isUnauthorized: Boolean get() = httpStatus == 401
}
