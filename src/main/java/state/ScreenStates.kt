package state

import app.time.Clock

object ScreenStates {
    /** The value of a clock tick: the time it happened. */
    fun initial(): Long = Clock.now()
}
