package hermes

/**
 * What the Hermes screens show: the tracked [run] (null when none), whether the run list is
 * [loading], a [message] for the user, and whether a request is [working] (in flight).
 */
data class HermesRunState(
    @JvmField val run: HermesRun? = null,
    @JvmField val loading: Boolean = false,
    @JvmField val message: String = "",
    @JvmField val working: Boolean = false,
) {
    companion object {
        /**
         * Java-side copy: each set bit of [mask] keeps the field of [state] (1 run, 2 loading,
         * 4 message, 8 working).
         */
        @JvmStatic
        fun copy(state: HermesRunState, run: HermesRun?, loading: Boolean, message: String?, working: Boolean, mask: Int): HermesRunState =
            HermesRunState(
                if (mask and 1 != 0) state.run else run,
                if (mask and 2 != 0) state.loading else loading,
                if (mask and 4 != 0) state.message else message.orEmpty(),
                if (mask and 8 != 0) state.working else working,
            )
    }
}
