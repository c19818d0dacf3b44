/*
 * Mutable per-screen record of time spent, last check time, lifecycle state and a count.
 */
package app.screen

import androidx.lifecycle.Lifecycle
import app.time.Clock
import selrevia.internal.getBadgeCount
import selrevia.internal.setBadgeCount

internal data class ScreenData(
    var timeSpentOn : Double = 0.0,
    var lastTimeCheck : Long = Clock.now(),
    var state: Lifecycle.State = Lifecycle.State.INITIALIZED,
    var count : Int = getBadgeCount().also {
        /**
         * A default count reads the badge count and then stores that count plus one; for example,
         * badge 4 gives count 4 and leaves the badge at 5.
         */
        setBadgeCount(it+1)
    },
    var extras :  Map<*,*>? = null
) {
    // extras are left out of the string form
    override fun toString(): String =
        "ScreenData(timeSpentOn=$timeSpentOn, lastTimeCheck=$lastTimeCheck, state=$state, count=$count)"
}
