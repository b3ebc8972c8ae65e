package app.net

import org.json.JSONObject

/**
 * A release description served by the update host: the file's URL, its exact size and SHA-256
 * (lower-case hex), and the version it installs. The download is refused unless it matches.
 */
data class UpdateRelease(
    @JvmField val url: String,
    @JvmField val size: Long,
    @JvmField val sha256: String,
    @JvmField val versionCode: Long,
    @JvmField val versionName: String,
    @JvmField val notes: String = ""
) {
    companion object {
        /** Reads `{url, size, sha256, versionCode, versionName, notes}`; a relative url is resolved against [base]. */
        @JvmStatic
        @Throws(UpdateException::class)
        fun fromJson(json: JSONObject, base: String): UpdateRelease {
            val url = json.optString("url")
            val size = json.optLong("size", -1L)
            val sha = json.optString("sha256").lowercase()
            if (url.isBlank() || size <= 0 || !sha.matches(Regex("[0-9a-f]{64}"))) {
                throw UpdateException("The update description is incomplete.")
            }
            return UpdateRelease(
                java.net.URI(base).resolve(url).toString(), size, sha,
                json.optLong("versionCode", 0L), json.optString("versionName"), json.optString("notes")
            )
        }
    }
}

/** An update step that failed, with a message for the user. */
class UpdateException(message: String, cause: Throwable? = null) : Exception(message, cause)
