package chat

/** A settings change the store refused, with a message for the user (for example an invalid URL). */
class SettingsSaveError(message: String, cause: Throwable? = null) : Exception(message, cause)
