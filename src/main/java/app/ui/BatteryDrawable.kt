/*
 * Draws a battery glyph at 26 by 14 dp: a stroked rounded body, a filled cap on its right, a fill
 * bar proportional to percent, and a bolt while charging. One shared Paint is reset to the right
 * style and colour before each step, so reordering steps could draw with the previous step's
 * settings. Setting percent or charging invalidates the drawable so its host redraws.
 */
package app.ui

import dev.dalsavik.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A small battery outline filled to [percent] (or empty with a "?" look when -1), with a charging
 * bolt while [charging]. The fill turns to the error colour at 15% and below.
 */
class BatteryDrawable(private val context: Context) : Drawable() {
    /**
     * Values above 100 draw as full; any negative value leaves the body unfilled.
     */
    var percent: Int = -1
        set(value) { field = value; invalidateSelf() }
    var charging: Boolean = false
        set(value) { field = value; invalidateSelf() }

    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getIntrinsicWidth(): Int = (26 * density).toInt()

    override fun getIntrinsicHeight(): Int = (14 * density).toInt()

    override fun draw(canvas: Canvas) {
        val b = bounds
        val stroke = 1.5f * density
        val capWidth = 2f * density
        // The body is inset by half the stroke so the outline stays inside the bounds, and it
        // leaves capWidth free on the right. For example, at density 2 with bounds 52 px wide:
        // stroke 3, cap 4, body from 1.5 to 46.5.
        val body = RectF(b.left + stroke / 2, b.top + stroke / 2, b.right - capWidth - stroke / 2, b.bottom - stroke / 2)
        val text = context.getColor(R.color.text)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = text
        canvas.drawRoundRect(body, 3 * density, 3 * density, paint)
        paint.style = Paint.Style.FILL
        // The cap is 6 dp tall, centred vertically, and runs from the outer edge of the body's
        // stroke to the right bound.
        canvas.drawRect(body.right + stroke / 2, b.exactCenterY() - 3 * density, b.right.toFloat(), b.exactCenterY() + 3 * density, paint)
        if (percent >= 0) {
            val inset = stroke + density
            val inner = RectF(body.left + inset, body.top + inset, body.right - inset, body.bottom - inset)
            // The bar grows from the left. With an inner width of 40 px at 50 percent, right
            // becomes left + 20.
            inner.right = inner.left + inner.width() * percent.coerceIn(0, 100) / 100f
            paint.color = context.getColor(
                when {
                    charging -> R.color.accent
                    percent <= 15 -> R.color.error
                    else -> R.color.text
                }
            )
            canvas.drawRect(inner, paint)
        }
        if (charging) {
            val cx = body.centerX()
            val cy = body.centerY()
            // h is half the bolt's height, 40 percent of the body height, so the bolt spans 80
            // percent of the body around its centre.
            val h = body.height() * 0.4f
            val bolt = android.graphics.Path().apply {
                moveTo(cx + h * 0.2f, cy - h)
                lineTo(cx - h * 0.5f, cy + h * 0.1f)
                lineTo(cx, cy + h * 0.1f)
                lineTo(cx - h * 0.2f, cy + h)
                lineTo(cx + h * 0.5f, cy - h * 0.1f)
                lineTo(cx, cy - h * 0.1f)
                close()
            }
            paint.color = context.getColor(R.color.on_accent)
            canvas.drawPath(bolt, paint)
        }
    }

    /**
     * Alpha and the colour filter live on the shared paint, so they affect every part of the
     * glyph.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
