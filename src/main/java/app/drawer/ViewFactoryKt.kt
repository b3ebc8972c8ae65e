package app.drawer

import dev.dalsavik.R
import android.widget.TextView

// Kotlin-friendly forms of the Java view kit's calls (Kotlin can't default Java parameters).

/** Text in the given reference size, colour resource and weight, in the body face. */
fun ViewFactory.createText(text: CharSequence, size: Int, color: Int, weight: Int = 400): TextView =
    createText(text, size, color, weight, false)

/** A pill button: [background] colour resource, dark label, [height] reference units tall. */
fun ViewFactory.createButton(
    label: String,
    background: Int = R.color.accent,
    height: Int = 60,
    textColor: Int = R.color.on_accent,
    onClick: () -> Unit,
): TextView {
    val button = createText(label, 18, textColor, 700, false)
    button.gravity = android.view.Gravity.CENTER
    button.minHeight = scale(height)
    button.setPadding(scale(22), 0, scale(22), 0)
    button.background = roundedBackground(background, height / 2)
    button.isClickable = true
    button.isFocusable = true
    button.setOnClickListener { onClick() }
    return button
}
