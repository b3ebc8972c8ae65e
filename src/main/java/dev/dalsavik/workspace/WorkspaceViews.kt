@file:JvmName("WorkspaceViews")

package dev.dalsavik.workspace

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.ui.PageLayout
import app.ui.ViewFactory
import app.ui.createButton

import dev.dalsavik.R

/*
 * The short builder names the workspace, shared-chat and Hermes screens use, on top of the
 * app's ViewFactory.
 */

/** A page with a title and a back action: root, scrolling body and its scroll view. */
fun ViewFactory.page(title: String, back: () -> Unit): PageLayout = createPage(title, back)

/** A small caps caption in a colour resource. */
fun ViewFactory.caption(text: String, color: Int = R.color.text_secondary): TextView = createCapsLabel(text, color, 12f, 600)

fun ViewFactory.text(text: String, sizeSp: Float = 17f): TextView = createPlainText(text, sizeSp, false)

fun ViewFactory.paragraph(text: String, sizeSp: Float = 16f): TextView = createPlainText(text, sizeSp, false)

fun ViewFactory.heading(text: String, sizeSp: Float = 20f, weight: Int = 700): TextView = createStyledText(text, sizeSp, weight)

/** Text in the primary colour, or the muted one when [muted]. */
fun ViewFactory.message(text: String, sizeSp: Float, muted: Boolean): TextView = createPlainText(text, sizeSp, muted)

/** A muted explanatory line. */
fun ViewFactory.hint(text: String): TextView = createPlainText(text, 14f, true).apply {
    setPadding(dp(4), dp(4), dp(4), dp(10))
}

/** A notice in the body text size. */
fun ViewFactory.note(text: String): TextView = createPlainText(text, 15f, true).apply {
    setPadding(dp(4), dp(6), dp(4), dp(10))
}

fun ViewFactory.label(text: String): TextView = createLabel(text)

fun ViewFactory.section(text: String): TextView = createSectionHeader(text)

fun ViewFactory.button(label: String, primary: Boolean = false, onClick: () -> Unit): Button =
    createButton(label, primary, onClick = onClick)

fun ViewFactory.input(type: Int, hint: String, value: String): EditText = createTextField(type, hint, value)

fun ViewFactory.toggle(label: String, checked: Boolean, onChange: ((Boolean) -> Unit)?): Switch =
    createSwitch(label, checked) { onChange?.invoke(it) }

fun ViewFactory.row(vararg views: View): LinearLayout = createRow(*views)

fun ViewFactory.rounded(color: Int): GradientDrawable = createRoundedBackground(color, 18)

/** A tappable list row with a title and a summary. */
fun ViewFactory.entry(title: String, summary: String, icon: Int?, onClick: () -> Unit): LinearLayout =
    createListItem(title, summary, icon, onClick)

/** A check box whose changes go to [onChange]. */
fun ViewFactory.checkbox(label: String, checked: Boolean, onChange: (Boolean) -> Unit): CheckBox =
    CheckBox(context).apply {
        text = label
        textSize = 17f * getTextScale()
        setTextColor(context.getColor(R.color.text))
        isChecked = checked
        setOnCheckedChangeListener { _, value -> onChange(value) }
    }
