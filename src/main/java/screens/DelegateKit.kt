package screens

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.drawer.createButton
import app.ui.PageLayout

// Short names the delegate screen uses on the two view kits: the herd kit (reference pixels on a
// 480-wide screen) and the settings kit (dp).

/** Reference units to pixels. */
fun app.drawer.ViewFactory.dp(units: Int): Int = scale(units)

/** The same as [dp]. */
fun app.drawer.ViewFactory.dpOf(units: Int): Int = scale(units)

fun app.drawer.ViewFactory.rounded(color: Int, radius: Int) = roundedBackground(color, radius)

fun app.drawer.ViewFactory.card(color: Int, padding: Int): LinearLayout {
    val card = createCard(color, padding)
    return card
}

fun app.drawer.ViewFactory.label(text: CharSequence, size: Int, color: Int, weight: Int, bold: Boolean = false): TextView =
    createText(text, size, color, weight, bold)

/** The accent pill button. */
fun app.drawer.ViewFactory.primaryButton(label: String, height: Int = 60, onClick: () -> Unit): TextView =
    createButton(label, 2130771968, height, onClick = onClick)

/** A button drawn as an outline of colour [border] on [fill], with a [textColor] label. */
fun app.drawer.ViewFactory.outlineButton(border: Int, textColor: Int, height: Int, onClick: () -> Unit, label: String): TextView {
    val button = createText(label, 18, textColor, 700, false)
    button.gravity = android.view.Gravity.CENTER
    button.minHeight = scale(height)
    val shape = roundedBackground(android.R.color.transparent, height / 2)
    shape.setStroke(scale(2).coerceAtLeast(1), context.getColor(border))
    button.background = shape
    button.isClickable = true
    button.isFocusable = true
    button.setOnClickListener { onClick() }
    return button
}

/** A full page with a title and back action; its [PageLayout.content] takes the body views. */
fun app.ui.ViewFactory.page(title: String, onBack: () -> Unit): PageLayout = createPage(title, onBack)

fun app.ui.ViewFactory.title(text: String, size: Float): TextView = createStyledText(text, size, 700)

fun app.ui.ViewFactory.body(text: String): TextView = createBodyText(text)

fun app.ui.ViewFactory.paragraph(text: String, size: Float, bold: Boolean): TextView = createPlainText(text, size, bold)

fun app.ui.ViewFactory.button(label: String, primary: Boolean = false, onClick: () -> Unit): Button =
    app.ui.ViewFactory.createButton(this, label, primary, false, onClick, 4)

fun app.ui.ViewFactory.input(inputType: Int, hint: String, value: String): EditText = createTextField(inputType, hint, value)
