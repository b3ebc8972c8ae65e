/*
 * IOException that carries an HTTP status code, with a message that falls back to a short status
 * line when the given text is blank.
 */
package realtime;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(formatMessage(statusCode, message));
        this.statusCode = statusCode;
    }

    private static String formatMessage(int statusCode, String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        // isBlank is true for empty or whitespace-only text, so status 503 with message " " gives
        // "HTTP 503".
        if (kotlin.text.StringsKt.isBlank(message)) {
            return "HTTP " + statusCode;
        }
        return message;
    }
}
