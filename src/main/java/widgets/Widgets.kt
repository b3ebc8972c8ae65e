package widgets

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import app.drawer.ViewFactory

// Small composite widgets of the herd screens, built from the drawer view kit.

/** A round dot of colour resource [color], [size] reference units wide; hollow unless [filled]. */
fun ViewFactory.createDot(color: Int, size: Int, filled: Boolean): ImageView {
    val dot = ImageView(context)
    val shape = GradientDrawable()
    shape.shape = GradientDrawable.OVAL
    val px = scale(size)
    shape.setSize(px, px)
    if (filled) shape.setColor(context.getColor(color)) else shape.setStroke(scale(1).coerceAtLeast(1), context.getColor(color))
    dot.setImageDrawable(shape)
    val params = LinearLayout.LayoutParams(px, px)
    params.marginEnd = scale(6)
    dot.layoutParams = params
    return dot
}

/** "KEY action" hint, e.g. "WHEEL choose": the key in the accent colour, the action dimmed. */
fun ViewFactory.createHintRow(key: String, action: String): LinearLayout {
    val row = LinearLayout(context)
    row.gravity = Gravity.CENTER_VERTICAL
    row.addView(createText(key.uppercase(), 13, 2130771968, 700, true))
    val label = createText(action, 13, 2130771973, 500, false)
    label.setPadding(scale(6), 0, 0, 0)
    row.addView(label)
    return row
}

/** Same as [createHintRow]. */
fun ViewFactory.keyHint(key: String, action: String): LinearLayout = createHintRow(key, action)

/**
 * Header of a picker: [title] over an optional [subtitle], with a tappable [icon] at the end that
 * runs [onClick] (usually closing the picker).
 */
fun ViewFactory.createPickerRow(title: String, subtitle: String?, icon: Int, onClick: () -> Unit): LinearLayout {
    val row = LinearLayout(context)
    row.gravity = Gravity.CENTER_VERTICAL
    val column = LinearLayout(context)
    column.orientation = LinearLayout.VERTICAL
    column.addView(createText(title, 28, 2130771976, 700, false))
    if (subtitle != null) column.addView(createText(subtitle.uppercase(), 13, 2130771973, 600, true))
    row.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(iconButton(icon, "Close", onClick))
    return row
}

/** A round icon button with an accessibility [label]. */
fun ViewFactory.iconButton(icon: Int, label: String = "", onClick: () -> Unit): ImageView {
    val button = ImageView(context)
    button.setImageResource(icon)
    button.contentDescription = label
    button.background = roundedBackground(2130771978, 24)
    val pad = scale(10)
    button.setPadding(pad, pad, pad, pad)
    button.isClickable = true
    button.isFocusable = true
    button.setOnClickListener { onClick() }
    button.layoutParams = LinearLayout.LayoutParams(scale(48), scale(48))
    return button
}

