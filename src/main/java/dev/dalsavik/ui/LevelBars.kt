package dev.dalsavik.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of [bars] vertical bars showing the latest microphone levels, newest on the right. The
 * levels are a ring buffer: [head] is the slot the next level is written to.
 */
class LevelBars @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var bars: Int = 24
        set(value) {
            field = value.coerceAtLeast(1)
            levels = FloatArray(field)
            head = 0
            invalidate()
        }
    var color: Int = 0xFFFFFFFF.toInt()
        set(value) { field = value; paint.color = value; invalidate() }
    var levels = FloatArray(bars)
    var head = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@LevelBars.color }

    /** Adds one level (0..1, clamped) and redraws. */
    fun pushLevel(level: Float) {
        if (levels.isEmpty()) return
        levels[head] = level.coerceIn(0f, 1f)
        head = (head + 1) % levels.size
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val count = levels.size
        if (count == 0 || width == 0) return
        val slot = width.toFloat() / count
        val barWidth = slot * 0.6f
        val minHeight = barWidth
        for (i in 0 until count) {
            // Oldest first: the slot after head is the oldest level.
            val level = levels[(head + i) % count]
            val h = minHeight + (height - minHeight) * level
            val left = i * slot + (slot - barWidth) / 2
            val top = (height - h) / 2
            canvas.drawRoundRect(left, top, left + barWidth, top + h, barWidth / 2, barWidth / 2, paint)
        }
    }
}
