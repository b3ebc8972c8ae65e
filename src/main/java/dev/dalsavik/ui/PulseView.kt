package dev.dalsavik.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import app.ui.PulseMode

import dev.dalsavik.R

/** A small busy indicator: three pulsing dots or three bouncing bars, drawn while visible. */
class PulseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var mode: PulseMode = PulseMode.DOTS
        set(value) { field = value; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.accent) }

    override fun onDraw(canvas: Canvas) {
        val t = SystemClock.uptimeMillis() / 1000.0
        val slot = width / 3f
        for (i in 0 until 3) {
            // Each element runs the same wave, a third of a period behind the previous one.
            val phase = (Math.sin((t * 2 * Math.PI) - i * 2 * Math.PI / 3) + 1) / 2
            val cx = slot * i + slot / 2
            if (mode == PulseMode.DOTS) {
                paint.alpha = (80 + 175 * phase).toInt()
                canvas.drawCircle(cx, height / 2f, slot * 0.25f, paint)
            } else {
                paint.alpha = 255
                val h = height * (0.3f + 0.7f * phase.toFloat())
                val w = slot * 0.4f
                canvas.drawRoundRect(cx - w / 2, (height - h) / 2, cx + w / 2, (height + h) / 2, w / 2, w / 2, paint)
            }
        }
        if (visibility == VISIBLE && isAttachedToWindow) postInvalidateOnAnimation()
    }
}
