/*
 * Builds and animates a pull-down status panel over an AppScreen. The panel shows a clock with
 * battery, a connection summary, an answer card for one agent, four navigation tiles, a 2×2 toggle
 * grid and a brightness slider. buildSheet assembles a new panel on every call and swaps it into
 * container, keeping the old panel's slide offset. While building, it collects the tappable views
 * into rows, and updateFocus highlights the one at focusIndex. Toggle taps write to the app stores
 * and then call buildSheet again to redraw. launchActivity and openExternal detach container from
 * its parent before starting another screen.
 */
package app.drawer

import app.chat.copy
import android.content.Intent
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.BatteryManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import dev.dalsavik.App
import dev.dalsavik.R
import dev.dalsavik.herdr.ui.BriefingActivity
import dev.dalsavik.herdr.ui.DelegateActivity
import dev.dalsavik.herdr.ui.HerdActivityFeed
import dev.dalsavik.herdr.ui.WalkieActivity
import app.relay.ConnectionState
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The AppScreen supplies the context, resources, system services and application object for every
 * view built here.
 */
internal class StatusSheet(private val screen: AppScreen) {
    /**
     * Casts on every access, so this throws ClassCastException if the screen's application is not
     * an App.
     */
    private val app: App
        get() = screen.application as App
    private val viewFactory = ViewFactory(screen)
    /**
     * Assigned from outside this class. buildSheet does nothing while it is null.
     */
    var container: FrameLayout? = null
    /**
     * The panel currently inside container. buildSheet replaces it on every call.
     */
    var sheet: LinearLayout? = null
    /**
     * Holds the focusable views in build order: the Answer button when the card exists, then the
     * four navigation tiles, then the four toggle tiles. That makes eight or nine entries; the
     * slider is not included.
     */
    var rows: List<View> = emptyList()
    /**
     * -1 matches no index, so updateFocus then clears every highlight.
     */
    var focusIndex = -1
    /** True while the sheet is pulled down. */
    @JvmField var shown = false

    // drag gesture state
    var dragging = false
    var dragOffset = 0f
    var touchY = -1f
    /**
     * In pixels, twice the platform's scaled touch slop.
     */
    val touchSlop = ViewConfiguration.get(screen).scaledTouchSlop * 2

    /**
     * Container visibility is not changed here, so after hide has set it to GONE the caller must
     * make it visible again. If either view is null, nothing animates, but shown is still set to
     * true.
     */
    fun show() {
        shown = true
        sheet?.animate()?.translationY(0f)?.setDuration(220)
            ?.setInterpolator(DecelerateInterpolator(2f))?.start()
        container?.animate()?.alpha(1f)?.setDuration(220)?.start()
    }

    /**
     * shown is cleared first, so it reads false even when the views are missing and no animation
     * runs.
     */
    fun hide() {
        shown = false
        val c = container ?: return
        val panel = sheet ?: return
        // Slides the panel up by its full height so its bottom edge reaches the top. Container
        // becomes GONE only in the end action, so the slide is not cut short.
        panel.animate().translationY(-panel.height.toFloat()).setDuration(200)
            .withEndAction { c.visibility = View.GONE }.start()
        c.animate().alpha(0f).setDuration(200).start()
    }

    /**
     * openExternal and launchActivity remove container from its parent, after which this returns
     * false.
     */
    fun isAttached(): Boolean = container?.parent != null

    /**
     * Returns without building anything when container is null.
     */
    fun buildSheet() {
        val container = container ?: return
        val store = app.herdrConnection.agentStore
        // Inside this block `this` is the screen, so s is used to reach StatusSheet members such
        // as viewFactory and the helper methods.
        screen.apply {
        val s = this@StatusSheet
        // P, RAD and GAP are dp values; each one is passed through viewFactory.scale before use.
        val P = 22; val RAD = 34; val GAP = 14
        val items = ArrayList<View>()
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xFF0A0A0A.toInt())
                val r = viewFactory.scale(RAD).toFloat()
                // The pairs are top-left, top-right, bottom-right and bottom-left, so only the
                // bottom corners are rounded.
                cornerRadii = floatArrayOf(0f,0f, 0f,0f, r,r, r,r)
            }
            setPadding(viewFactory.scale(P), viewFactory.scale(26), viewFactory.scale(P), viewFactory.scale(14))
            elevation = viewFactory.scale(24).toFloat()
        }

        /* clock + battery */
        panel.addView(LinearLayout(this).apply {
            gravity = Gravity.BOTTOM
            setPadding(viewFactory.scale(6), 0, viewFactory.scale(6), 0)
            // The time is read once per build and does not update until the next buildSheet call.
            val now = LocalDateTime.now()
            val clock = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.apply {
                addView(viewFactory.createText(now.format(DateTimeFormatter.ofPattern("HH:mm")),
                    44, R.color.text, 700).apply {
                    letterSpacing = -0.04f; includeFontPadding = false
                })
                addView(viewFactory.createText(now.format(DateTimeFormatter.ofPattern("EEE · MMM d")).uppercase(),
                    13, R.color.text_secondary, 600, true).apply {
                    letterSpacing = 0.12f; setPadding(0, viewFactory.scale(6), 0, 0)
                })
            }
            addView(clock, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val bm = getSystemService(BatteryManager::class.java)
            // The platform returns Integer.MIN_VALUE for this property when it is unsupported, and
            // the range check then leaves out the battery chip.
            val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val charging = bm.isCharging
            if (level in 0..100) {
                addView(viewFactory.createText("$level%${if (charging) " · CHARGING" else ""}", 13, R.color.text, 600, true).apply {
                    background = s.viewFactory.roundedBackground(R.color.chip, 999)
                    setPadding(viewFactory.scale(14), viewFactory.scale(8), viewFactory.scale(14), viewFactory.scale(8))
                    // battery swatch, warning color at ≤15% when not charging
                    val swatch = GradientDrawable().apply {
                        // Example: at 12% and not charging the swatch uses the error color. At 12%
                        // while charging, or at 40%, it uses the live color.
                        setColor(getColor(if (level <= 15 && !charging) R.color.error else R.color.live))
                        cornerRadius = viewFactory.scale(2).toFloat(); setSize(viewFactory.scale(16), viewFactory.scale(8))
                    }
                    setCompoundDrawablesRelativeWithIntrinsicBounds(swatch, null, null, null)
                    compoundDrawablePadding = viewFactory.scale(8)
                })
            }
        })

        /* connection status line */
        val online = store.agents.count { it.state.needsAttention() && !it.stale && !it.archived }
        val cn = store.connection
        val live = cn == ConnectionState.LIVE
        // The branch order means an unpaired connection shows NOT PAIRED even when the state is
        // LIVE.
        val conn = when {
            !app.herdrConnection.enabled -> "NOT PAIRED"
            live -> run {
                val machines = store.machines.count { it.connected }
                "$machines HOSTS · ${store.agents.size} SHEEP"
            }
            else -> cn.label.uppercase()
        }
        panel.addView(
            viewFactory.createText(
                SpannableStringBuilder(conn).apply {
                    if (online > 0) {
                        append(" · ")
                        // start is taken after the separator is appended, so the accent span
                        // covers only the count text.
                        val start = length
                        val txt = "$online NEEDS YOU"
                        append(txt)
                        setSpan(ForegroundColorSpan(getColor(R.color.accent)), start, start + txt.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                },
                13, if (live) R.color.live else R.color.text_secondary, 600, true,
            ).apply {
                letterSpacing = 0.1f; setPadding(viewFactory.scale(6), 0, viewFactory.scale(6), 0)
                setCompoundDrawablesRelativeWithIntrinsicBounds(GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(getColor(if (live) R.color.live else R.color.text_secondary)); setSize(viewFactory.scale(8), viewFactory.scale(8))
                }, null, null, null)
                compoundDrawablePadding = viewFactory.scale(8)
            },
            topMarginParams(GAP),
        )

        /* answer-now card — the first online agent that has a peer */
        val urgent = store.agents.firstOrNull { it.presence.online && !it.archived && it.peerId != null }
        urgent?.let {
            val kind = AgentKind.of(it.kind)
            // Falls back to the presence label when no peer is found for the id.
            val host = store.findPeer(it.peerId)?.displayName ?: it.presence.label
            val card = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = s.viewFactory.roundedBackground(kind.title, 24)
                setPadding(viewFactory.scale(12), viewFactory.scale(12), viewFactory.scale(12), viewFactory.scale(12))
                addView(ImageView(context).apply {
                    setImageResource(kind.icon)
                    background = s.viewFactory.roundedBackground(kind.title, 18)
                }, LinearLayout.LayoutParams(viewFactory.scale(56), viewFactory.scale(56)))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(viewFactory.createText("${kind.label.trimEnd(' ')} · ${it.name()}".uppercase(),
                        13, kind.onTitle, 700, true))
                    addView(viewFactory.createText(host, 18, kind.onTitle, 700).apply {
                        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = viewFactory.scale(12); marginEnd = viewFactory.scale(10)
                })
                addView(viewFactory.createButton(
                    "Answer",
                    R.color.accent,
                    height = 56,
                    onClick = { s.launchActivity(HerdActivityFeed::class.java, it.sessionId) },
                ))
            }
            // The Answer button is the card's last child. Adding it here, before the navigation
            // strip, makes it the first focus row.
            items += card.getChildAt(card.childCount - 1)
            panel.addView(card, topMarginParams(GAP))
        }

        /* primary-command strip — NAV */
        panel.addView(LinearLayout(this).apply {
            setPadding(viewFactory.scale(4), 0, viewFactory.scale(4), 0)
            // Uses the same filter as the count behind the NEEDS YOU text above.
            val inbox = store.agents.count { it.state.needsAttention() && !it.stale && !it.archived }
            listOf(
                Triple(R.drawable.ic_inbox, "Inbox", HerdActivityFeed::class.java),
                Triple(R.drawable.ic_radio, "Walkie", WalkieActivity::class.java),
                Triple(R.drawable.ic_add, "New task", DelegateActivity::class.java),
                Triple(R.drawable.ic_book, "Briefing", BriefingActivity::class.java),
            ).forEachIndexed { i, (icon, label, cls) ->
                val badge = if (i == 0 && inbox > 0) "$inbox" else null
                // The Briefing icon is drawn larger (42 instead of 26) and keeps its own colors
                // instead of being tinted.
                val primary = icon == R.drawable.ic_book
                addView(LinearLayout(screen).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, viewFactory.scale(4), 0, viewFactory.scale(4))
                    contentDescription = label + (if (badge == null) "" else ", $badge waiting")
                    setOnClickListener { s.launchActivity(cls, null) }
                    // The whole tile, not only its icon, becomes one focus row.
                    items += this
                    addView(FrameLayout(context).apply {
                        background = s.viewFactory.roundedBackground(R.color.chip, 22)
                        addView(ImageView(context).apply {
                            // mutate gives this view its own drawable state, so the tint does not
                            // spread to other drawables loaded from the same resource.
                            setImageDrawable(getDrawable(icon)!!.mutate().also {
                                if (!primary) it.setTint(getColor(R.color.text))
                            })
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }, FrameLayout.LayoutParams(
                            viewFactory.scale(if (primary) 42 else 26), viewFactory.scale(if (primary) 42 else 26), Gravity.CENTER))
                        if (badge != null) addView(viewFactory.createText(badge, 13, R.color.on_accent, 700, true).apply {
                            gravity = Gravity.CENTER; background = s.viewFactory.roundedBackground(R.color.accent, 11)
                            minWidth = viewFactory.scale(22)
                        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, viewFactory.scale(22), Gravity.TOP or Gravity.END))
                    }, LinearLayout.LayoutParams(viewFactory.scale(64), viewFactory.scale(64)))
                    addView(viewFactory.createText(label, 14, R.color.text, 600).apply {
                        gravity = Gravity.CENTER; setPadding(0, viewFactory.scale(8), 0, 0)
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }, topMarginParams(GAP + 2))

        /* device-toggle 2×2 — Wi-Fi · Tailscale / Speak alerts · Quiet */
        run {
            val cfg = app.store.current()
            // Voice counts as usable only when it is available and the configuration is not muted.
            val voice = cfg.voice.available && !cfg.isMuted()
            val wifiOn = app.radio.isConnected
            val hostCount = store.machines.count { it.connected }
            val wifi = s.makeToggleRow(R.drawable.ic_wifi, "Wi-Fi",
                if (wifiOn) "Connected" else "Off", wifiOn, NetworkTileAction(s, 0))
            val tailscale = store.connection
            val tail = s.makeToggleRow(R.drawable.ic_tailscale, "Tailscale",
                if (tailscale == ConnectionState.LIVE) "$hostCount ${if (hostCount == 1) "host" else "hosts"}" else tailscale.label,
                store.connection == ConnectionState.LIVE, NetworkTileAction(s, 1))
            val speak = s.makeToggleRow(R.drawable.ic_volume, "Speak alerts",
                if (!voice) "No voice" else if (app.herdrConnection.isAlertsOn()) "On" else "Off", voice && app.herdrConnection.isAlertsOn()) {
                // When voice is unavailable the tap does nothing. Otherwise alerts are flipped and
                // the sheet is rebuilt so the tile shows the new state.
                if (voice) {
                    app.herdrConnection.setAlertsOn(!app.herdrConnection.isAlertsOn())
                    buildSheet()
                }
            }
            val quiet = cfg.quiet
            val quietRow = s.makeToggleRow(R.drawable.ic_moon, "Quiet",
                if (quiet) "On" else "Off", quiet) {
                // Flips the quiet value read at build time. The rebuild that follows reads fresh
                // configuration, so the next tap starts from the stored value.
                app.store.update { it.copy(quietMode = !cfg.quiet) }
                buildSheet()
            }
            val toggleRow = s.pairRow(wifi, tail)
            val secondRow = s.pairRow(speak, quietRow)
            // pairRow adds the left tile before the right one, so indices 0 and 1 give
            // left-then-right focus order.
            for (i in 0 until 2) items += toggleRow.getChildAt(i)
            for (i in 0 until 2) items += secondRow.getChildAt(i)
            panel.addView(toggleRow, topMarginParams(GAP))
            panel.addView(secondRow, topMarginParams(8))
        }


        /* screen-brightness slider */
        val cfg = app.store.current()
        val slider = SeekBar(this).apply {
            max = 99
            val lvl = cfg.power.brightness.coerceIn(1, 255)
            // Maps brightness 1..255 onto progress 0..99 with integer division. For example, 255
            // gives 99 and 128 gives 127*99/254 = 49.
            progress = (lvl - 1) * 99 / 254
            progressDrawable = LayerDrawable(
                arrayOf<Drawable>(
                    viewFactory.roundedBackground(R.color.track, 4),
                    ClipDrawable(viewFactory.roundedBackground(R.color.bright, 4), Gravity.START, ClipDrawable.HORIZONTAL),
                ),
            ).apply { setId(0, android.R.id.background); setId(1, android.R.id.progress) }
            thumb = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(getColor(R.color.bright)); setSize(viewFactory.scale(20), viewFactory.scale(20)) }
            // With splitTrack off, the track is not cut open around the thumb.
            splitTrack = false; minHeight = viewFactory.scale(8); maxHeight = viewFactory.scale(8); background = null
            contentDescription = "Brightness"
            setOnSeekBarChangeListener(BrightnessListener(s))
        }
        panel.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = viewFactory.scale(56)
            background = s.viewFactory.roundedBackground(R.color.surface, 20)
            setPadding(viewFactory.scale(16), 0, viewFactory.scale(10), 0)
            addView(ImageView(context).apply {
                setImageDrawable(getDrawable(R.drawable.ic_brightness)!!.mutate().also { it.setTint(getColor(R.color.text)) })
            }, LinearLayout.LayoutParams(viewFactory.scale(20), viewFactory.scale(20)))
            addView(slider, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = viewFactory.scale(6)
            })
        }, topMarginParams(10))

        /* footer + grab handle */
        panel.addView(viewFactory.createText(
            SpannableStringBuilder("WHEEL · MOVE").apply {
                // The span from 0 to 5 colors the word WHEEL.
                setSpan(ForegroundColorSpan(getColor(R.color.accent)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }, 13, R.color.text_secondary, 600, true,
        ), topMarginParams(GAP))
        panel.addView(View(this).apply { background = s.viewFactory.roundedBackground(R.color.text_secondary, 3) },
            LinearLayout.LayoutParams(viewFactory.scale(56), viewFactory.scale(5)).apply {
                gravity = Gravity.CENTER_HORIZONTAL; topMargin = viewFactory.scale(8)
            })

        // keep the current slide position when the sheet is rebuilt in place
        val carry = sheet?.translationY ?: 0f
        // The old panel is removed before the new one is added, so container holds only one panel.
        sheet?.let(container::removeView)
        sheet = panel
        container.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        panel.translationY = carry
        rows = items
        // Keeps the index valid when the row count shrinks. For example, if the Answer card
        // disappears the rows drop from 9 to 8 and index 8 becomes 7.
        if (focusIndex >= rows.size) focusIndex = rows.lastIndex
        updateFocus()
        }
    }

    /**
     * Sets the highlight as a foreground drawable on the focused row and clears it on every other
     * row.
     */
    fun updateFocus() = rows.forEachIndexed { i, v ->
        v.foreground = if (i == focusIndex)
            viewFactory.roundedBackground(R.color.focus, 20) else null
    }

    /** The screen the sheet is pulled over. */
    val context: AppScreen get() = screen

    /** Opens another app's screen (settings, Tailscale), closing the sheet first. */
    fun openExternal(intent: Intent) {
        (container?.parent as? FrameLayout)?.removeView(container)
        // Any exception from starting the activity, such as no app handling the intent, is caught
        // and shown as a notice.
        runCatching { screen.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { screen.showNotice("That isn’t available on this device.") }
    }

    /** The same as [launchActivity]. */
    fun open(cls: Class<*>, session: String?) = launchActivity(cls, session)

    /**
     * The session extra is added only when session is non-null.
     */
    fun launchActivity(cls: Class<*>, session: String?) {
        (container?.parent as? FrameLayout)?.removeView(container)
        screen.startActivity(Intent(screen, cls).apply { if (session != null) putExtra(HerdrActivity.EXTRA_SESSION, session) })
    }

    /**
     * Writes slider moves into the power configuration.
     */
    private class BrightnessListener(private val s: StatusSheet) : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // fromUser filters out programmatic progress changes. Progress 49 maps back to 1 +
            // 49*254/99 = 126, so a round trip from 128 lands on 126.
            if (fromUser) s.app.store.update { it.copy(power = it.power.copy(brightness = 1 + progress * 254 / 99)) }
        }
    }

    /** Toggle tile for the two-column grid: a tinted icon, a label and a sub-label. */
    private fun makeToggleRow(
        icon: Int, title: String, sub: String, on: Boolean, onClick: () -> Unit,
    ): LinearLayout = screen.run {
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = viewFactory.scale(64)
            // A tile that is on uses the bright background with on_accent content. A tile that is
            // off uses the chip background with normal text colors.
            background = viewFactory.roundedBackground(if (on) R.color.bright else R.color.chip, 20)
            setPadding(viewFactory.scale(16), viewFactory.scale(10), viewFactory.scale(12), viewFactory.scale(10))
            val c = if (on) R.color.on_accent else R.color.text
            addView(ImageView(context).apply {
                setImageDrawable(getDrawable(icon)!!.mutate().also { it.setTint(getColor(c)) })
            }, LinearLayout.LayoutParams(viewFactory.scale(22), viewFactory.scale(22)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(viewFactory.createText(title, 16, c, 700).apply { maxLines = 1 })
                addView(viewFactory.createText(sub, 13, if (on) R.color.on_accent else R.color.text_secondary, 500, true).apply {
                    // Sub-labels stay on one line with an ending ellipsis and are dimmed to 0.7
                    // alpha when the tile is on.
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END; alpha = if (on) 0.7f else 1f
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = viewFactory.scale(12) })
            // Screen readers announce the title together with its current state.
            contentDescription = "$title, $sub"
            setOnClickListener { onClick() }
        }
    }

    /** Two equal-weight children side by side (the rows of the toggle grid). */
    private fun pairRow(left: LinearLayout, right: LinearLayout): LinearLayout = screen.run {
        // Zero width with weight 1 splits the row evenly. The right tile also gets an 8dp start
        // margin as the gap.
        LinearLayout(this).apply {
            addView(left, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(right, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = viewFactory.scale(8) })
        }
    }

    /**
     * A full-width, wrap-height params object with the given dp scaled into its top margin.
     */
    private fun topMarginParams(dp: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = viewFactory.scale(dp) }
}
