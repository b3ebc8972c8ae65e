package app.ui

/** How a [dev.dalsavik.ui.PulseView] animates: three pulsing dots, or bouncing bars. */
enum class PulseMode { DOTS, BARS }
