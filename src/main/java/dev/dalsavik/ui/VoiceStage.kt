package dev.dalsavik.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.FontCache
import kotlin.math.abs

import dev.dalsavik.R

/**
 * The full-screen overlay shown while the user holds the side button: a title with a mic or an
 * edit icon, a timer, the words heard so far, the level bars and two hints. A tap asks to edit
 * the dictation ([onEdit]); a horizontal swipe cancels it ([onCancel]).
 */
class VoiceStage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val density = resources.displayMetrics.density
    private fun dp(value: Int) = (value * density).toInt()

    /** Set while the stage has been revealed for the current capture. */
    var revealed = false
    /** Set once the stage was swiped away for the current capture. */
    var swiped = false
    /** Whether the title shows the edit icon (dictating into the draft) rather than the mic. */
    var editing = false
    var onCancel: (() -> Unit)? = null
    var onEdit: (() -> Unit)? = null

    /** True while the stage is up for a capture and not swiped away. */
    val showing: Boolean get() = revealed && !swiped && visibility == View.VISIBLE

    val micIcon: Drawable = tinted(R.drawable.ic_mic)
    val editIcon: Drawable = tinted(R.drawable.ic_terminal)
    val title: TextView = text(22f, 800, R.color.accent).apply {
        compoundDrawablePadding = dp(8)
        setCompoundDrawablesRelative(micIcon, null, null, null)
    }
    val timer: TextView = text(15f, 600, R.color.text_secondary)
    val heard: TextView = text(19f, 500, R.color.text).apply { maxLines = 4 }
    val bars: LevelBars = LevelBars(context).apply {
        bars = 24
        color = context.getColor(R.color.accent)
    }
    val hint: TextView = text(15f, 700, R.color.text)
    val gestureHint: TextView = text(13f, 500, R.color.text_secondary)

    private var downX = 0f
    private var downY = 0f

    init {
        setBackgroundColor(context.getColor(R.color.bg))
        isClickable = true
        visibility = View.GONE
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        val top = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(timer)
        column.addView(top, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        column.addView(heard, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
        column.addView(bars, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)))
        column.addView(hint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        column.addView(gestureHint)
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun tinted(res: Int): Drawable {
        val drawable = context.getDrawable(res)!!.mutate()
        drawable.setTint(context.getColor(R.color.accent))
        drawable.setBounds(0, 0, dp(24), dp(24))
        return drawable
    }

    private fun text(size: Float, weight: Int, color: Int) = TextView(context).apply {
        textSize = size
        typeface = FontCache.typeface(context, weight)
        setTextColor(context.getColor(color))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                if (abs(dx) > dp(60) && abs(dx) > abs(event.y - downY)) {
                    swiped = true
                    animate().translationX(if (dx > 0) width.toFloat() else -width.toFloat()).alpha(0f)
                        .setDuration(160L).withEndAction { visibility = View.GONE }.start()
                    onCancel?.invoke()
                } else if (abs(dx) < dp(12) && abs(event.y - downY) < dp(12)) {
                    onEdit?.invoke()
                }
            }
        }
        return true
    }

    companion object {
        /** Sets [text] on [view] only when it changed, so an unchanged label does not relayout. */
        @JvmStatic
        fun setLabel(view: TextView, text: CharSequence) {
            if (view.text.toString() != text.toString()) view.text = text
        }
    }
}
