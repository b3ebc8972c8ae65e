package app.actions

/**
 * One line of the Home status area: [text] in [color] (a color resource), the indicator [kind],
 * an optional icon resource [iconRes] for [IndicatorKind.ICON], and an optional tap action.
 */
data class StatusLine @JvmOverloads constructor(
    @JvmField val text: String,
    @JvmField val color: Int,
    @JvmField val kind: IndicatorKind,
    @JvmField val iconRes: Int = 0,
    @JvmField val onClick: (() -> Unit)? = null,
)
