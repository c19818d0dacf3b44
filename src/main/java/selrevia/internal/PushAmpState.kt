@file:JvmName("PushAmpState")

package selrevia.internal

import android.app.Activity
import androidx.fragment.app.Fragment
import ef.d2_2
import ef.g0_2
import ef.g_2
import ef.h0_2
import ef.k1_2
import ef.o0_2
import ef.t0_2
import kotlinx.coroutines.flow.MutableStateFlow
import state.ScreenStates

private var badgeCount = 0

private val stateFlow =
    MutableStateFlow(ScreenStates.initial())

fun resetState() {
    stateFlow.value = ScreenStates.initial()
}

private val scope: g0_2 =
    h0_2.a(d2_2.b(null) + t0_2.c())

@Volatile
private var stateJob: k1_2? = null

fun getBadgeCount(): Int {
    return badgeCount
}

fun Activity.forActivity(): ScreenUnion {
    return ScreenUnion(this)
}

fun Fragment.forFragment(): ScreenUnion {
    return ScreenUnion(this)
}

fun String.forTag(): ScreenUnion {
    return ScreenUnion(this)
}

fun setBadgeCount(count: Int) {
    badgeCount = count
}

/**
 * Treated as enabled when the core instance or its config is null.
 */
fun isEnabled(): Boolean = SdkCore.getInstance()?.getConfig()?.enabled ?: true

fun getStateFlow() = stateFlow

fun getScope(): g0_2 {
    return scope
}

/**
 * Synchronized with cancelJob, so at most one state job runs; any earlier job is cancelled first.
 */
@Synchronized
fun startJob() {
    cancelJob()
    // resets the state once a second while the scope is active
    stateJob = g_2.b(scope, t0_2.c()) {
        while (h0_2.e(this)) {
            o0_2.a(1_000)

            // Rechecked after the wait, so a scope that stopped being active during it skips the
            // reset.
            if (h0_2.e(this)) {
                resetState()
            }
        }
    }
}

@Synchronized
fun cancelJob() {
    stateJob?.a()
    stateJob = null
}
