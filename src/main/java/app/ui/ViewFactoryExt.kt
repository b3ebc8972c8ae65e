@file:JvmName("ViewFactoryExt")

package app.ui

import android.widget.Button
import android.widget.LinearLayout

/**
 * Kotlin-friendly forms of the builders that take optional arguments, for callers that name
 * them (`primary = true`, `destructive = true`, `checked = false`).
 */
fun ViewFactory.createButton(
    label: String,
    primary: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit
): Button = ViewFactory.createButton(this, label, primary, destructive, onClick, 0)

/** The same, for a click action written as a Java function object. */
@JvmName("createButtonWithAction")
fun ViewFactory.createButton(
    label: String,
    primary: Boolean = false,
    destructive: Boolean = false,
    onClick: Function0<*>
): Button = ViewFactory.createButton(this, label, primary, destructive, onClick, 0)

/**
 * A tile of the settings grid or of the Home menu: an icon, a title and an optional summary.
 * [checked] selects the filled accent style.
 */
fun ViewFactory.createSettingRow(
    title: String,
    icon: Int,
    summary: String = "",
    checked: Boolean = false,
    onClick: Function0<*>
): LinearLayout = ViewFactory.createSettingRow(this, title, icon, summary, checked, onClick, 0)

/** A page with a back button, for callers that name the arguments (`title =`, `onBack =`). */
fun ViewFactory.screen(title: String, onBack: Function0<*>): PageLayout = createPage(title, onBack)
