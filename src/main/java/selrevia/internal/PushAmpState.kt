/*
 * Holds process-wide state for the push screens: a badge count, a flow of ScreenStates, and a
 * coroutine scope on the default dispatcher whose SupervisorJob keeps one failed child from
 * cancelling the others. startJob and cancelJob both lock on this file's facade class, and each
 * startJob cancels the previous reset loop before launching a new one. The extensions wrap an
 * activity, fragment or tag into a ScreenUnion.
 */
@file:JvmName("PushAmpState")

package selrevia.internal

import android.app.Activity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import state.ScreenStates

private var badgeCount = 0

private val stateFlow =
    MutableStateFlow(ScreenStates.initial())

fun resetState() {
    stateFlow.value = ScreenStates.initial()
}

private val scope: CoroutineScope =
    CoroutineScope(SupervisorJob(null) + Dispatchers.Default)

@Volatile
private var stateJob: Job? = null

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
 * Falls back to true when either the SDK instance or its config is null, so the feature counts as
 * enabled until a config says otherwise.
 */
fun isEnabled(): Boolean = SelreVia.getInstance()?.getConfig()?.enabled ?: true

fun getStateFlow() = stateFlow

fun getScope(): CoroutineScope {
    return scope
}

@Synchronized
fun startJob() {
    // Cancelling first means a repeated startJob replaces the loop instead of adding a second one
    // that would also reset the flow.
    cancelJob()
    // resets the state once a second while the scope is active
    stateJob = scope.launch(Dispatchers.Default) {
        while (isActive) {
            delay(1_000)

            if (isActive) {
                resetState()
            }
        }
    }
}

@Synchronized
fun cancelJob() {
    stateJob?.cancel()
    stateJob = null
}
