package dev.dalsavik.workspace

import android.widget.Button
import android.widget.TextView
import app.ui.ViewFactory
import app.ui.createButton

/**
 * The shared-chat screen's builders, called in the static style
 * `SharedChatViews.createButton(screenBuilder, label, onClick = ...)`.
 */
object SharedChatViews {
    fun createBodyText(factory: ViewFactory, text: String, sizeSp: Float = 17f): TextView =
        factory.createPlainText(text, sizeSp, false)

    fun createButton(factory: ViewFactory, label: String, primary: Boolean = false, onClick: () -> Unit): Button =
        factory.createButton(label, primary, onClick = onClick)

    /** A status line in a colour resource. */
    fun createLabel(factory: ViewFactory, text: String, color: Int): TextView =
        factory.label(text, color, 15f, 600)

    fun createTitleText(factory: ViewFactory, text: String, sizeSp: Float = 22f): TextView =
        factory.createStyledText(text, sizeSp, 700)
}
