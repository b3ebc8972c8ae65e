package app.sync

/** A request the workspace host refused; [code] is the HTTP status (0 when none was sent). */
class HostRequestException(message: String, @JvmField val code: Int) : Exception(message)
