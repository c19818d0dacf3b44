package selrevia.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import ef.d2_2
import ef.g_2
import ef.t0_2
import inapp.InAppMessage
import inapp.MessageProcessor
import app.screen.ScreenData
import inapp.ScreenType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.d
import kotlinx.coroutines.flow.e
import kotlinx.coroutines.flow.shareIn
import trigger.EventTrigger
import trigger.Trigger
import util.Clock
import util.StateMap

/**
 * Tracks activity, fragment and named-screen lifecycles in one map keyed by ScreenUnion, and
 * records events so in-app messages can be matched against the current screen and time spent.
 */
class ModuleIAMFlows(private val iamModule: IamModule) : Application.ActivityLifecycleCallbacks,
    EventRecorder.EventListener {
    private val messageProcessor = MessageProcessor()

    private val screenStates = StateMap<ScreenUnion, ScreenData>(HashMap())
    private val messageChannel = Channel<EventTrigger>()
    /**
     * The replay is 0, so a collector that subscribes late never sees events sent before it
     * started.
     */
    private val messageFlow: SharedFlow<EventTrigger> = messageChannel.e().shareIn(
        PushAmpState.scope,
        SharingStarted.a(),
        0
    )
    private val clockState = MutableStateFlow(0L)
    /**
     * Starts at construction time, so the first tick only counts time since this object was
     * created.
     */
    private var lastTickTime = Clock.now()
    lateinit private var collectScope: CoroutineScope
    @Keep
    private val clockObserver: Job = g_2.b(PushAmpState.scope, t0_2.c()) {
        PushAmpState.stateFlow.d { tick ->
            screenStates.forEach { (_, data) ->
                if (data.state.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Only resumed screens gain time. With a previous check at 1000 and a tick at
                    // 1500, a resumed screen gains 500.
                    data.timeSpentOn += tick - data.lastTimeCheck
                }
                // Updated for every screen, even paused ones, so the time a screen spent paused is
                // never counted once it resumes.
                data.lastTimeCheck = tick
            }
            // The process-wide clock only advances while the app is in the foreground.
            // lastTickTime below is still moved on, so background time is skipped rather than
            // added later.
            if (ProcessLifecycleOwner.i().lifecycle.b().isAtLeast(Lifecycle.State.RESUMED)) {
                clockState.value = clockState.value + (tick - lastTickTime)
            }
            lastTickTime = tick
        }
    }

    private val fragmentCallbacks = HashMap<FragmentActivity, FragmentCallbacks>()

    private var messageFlows = listOf<Flow<Trigger>>()

    private var collectJobs = listOf<Job?>()

    private var pendingMessages: List<Any> = ArrayList()

    override fun onEvent(
        key: String,
        map: Map<String, Any>?,
        userDetails: UserDetails?,
        instant: EventTiming.Instant,
        withLocation: Boolean,
        invokeForward: Boolean
    ) {
        // Failures are printed and swallowed, so recording an event never throws back into the
        // caller.
        try {
            // A null map becomes an empty one, so the trigger always carries a map.
            val event = EventTrigger(key, map ?: kotlin.collections.HashMap(), userDetails)
            messageChannel.n(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createMessageFlow(trigger: Trigger?): Flow<Trigger>? {
        throw NullPointerException()
    }


    fun processMessages() {
        SdkCore.getInstance()?.logger?.info("<MInAppFlows> start processing messages ${iamModule.parsedMessages}")
        if (iamModule.parsedMessages.isEmpty())
            PushAmpState.cancelJob()
        else PushAmpState.startJob()

        // Old collectors and their scope are cancelled before new ones are made, so calling this
        // again does not leave duplicate collectors. The first call has no scope yet, hence the
        // isInitialized check.
        collectJobs.forEach { it?.cancel() }
        if (this::collectScope.isInitialized)
            collectScope.cancel()
        collectScope = CoroutineScope(d2_2.b() + t0_2.c())
        messageFlows = iamModule
            .parsedMessages
            .map {
                InAppMessage.cast(it.value)
                createMessageFlow(null)
            }
            .filterNotNull()
        collectJobs = messageFlows.map {
            g_2.b(
                collectScope,
                t0_2.c()
            ) {
                it.d { message ->
                    InAppMessage.cast(message)
                }
            }
        }
    }

    fun navigateToCustomScreen(customScreen: String, customData: Map<String, Any>?) {
        val currentScreen = PushAmpState.forTag(customScreen)
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> custom navigation to $currentScreen")
        // copied first, because destroying a screen removes it from the map
        screenStates.keys.toTypedArray().forEach { screen ->
            if (screen != null && screen.screenType == ScreenType.NamedScreen) {
                onScreenPaused(screen)
                onScreenStopped(screen)
                onScreenDestroyed(screen)
            }
        }
        // The steps run create, then start, then resume. Each step is skipped if the screen has
        // already reached that state. Start and resume do nothing for an untracked screen, so it
        // must be created first.
        if (screenStates[currentScreen] == null) {
            onScreenCreated(currentScreen)
        }
        if (screenStates[currentScreen]?.state?.isAtLeast(Lifecycle.State.STARTED) == false) {
            onScreenStarted(currentScreen)
        }
        if (screenStates[currentScreen]?.state?.isAtLeast(Lifecycle.State.RESUMED) == false) {
            onScreenResumed(currentScreen)
        }
        // This runs after the lifecycle steps because updateScreenData only writes to a screen
        // that is already tracked.
        updateScreenData(currentScreen, customData)
    }


    fun onScreenCreated(screen: ScreenUnion) {
        // This replaces any existing entry, which resets its time spent and extras.
        screenStates[screen] = ScreenData(state = Lifecycle.State.CREATED)
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> onCreated ${screen.screenName}")
    }

    /**
     * Stores the given data on the screen's state, if the screen is tracked
     */
    private fun updateScreenData(screen: ScreenUnion, screenData: Map<String, Any>?) {
        screenStates[screen]?.run {
            extras = screenData
        }
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> updateScreenData ${screen.screenName}")
    }
    fun onScreenDestroyed(screen: ScreenUnion) {
        screenStates.remove(screen)
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> onDestroyed ${screen.screenName}")
    }

    /**
     * Pausing drops the state to STARTED and stopping drops it to CREATED, mirroring how a
     * Lifecycle moves down.
     */
    fun onScreenPaused(screen: ScreenUnion) {
        screenStates[screen]?.run {
            state = Lifecycle.State.STARTED
        }
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> onPaused ${screen.screenName}")
    }

    fun onScreenResumed(screen: ScreenUnion) {
        screenStates[screen]?.run {
            // Resetting the check time here means the first tick after resuming counts only the
            // time since the resume.
            lastTimeCheck = Clock.now()
            state = Lifecycle.State.RESUMED
            iamModule.parsedMessages.values.forEach {
                InAppMessage.cast(it)
                messageProcessor.process(null)
            }
        }
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> onResumed ${screen.screenName}")
    }
    fun onScreenStarted(screen: ScreenUnion) {
        screenStates[screen]?.run {
            state = Lifecycle.State.STARTED
        }
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> onStarted ${screen.screenName}")

    }

    fun onScreenStopped(screen: ScreenUnion) {
        screenStates[screen]?.run {
            state = Lifecycle.State.CREATED
        }
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> onStopped ${screen.screenName}")
    }


    private fun registerFragmentCallbacks(activity: FragmentActivity) {
        // onActivityStarted also calls this, so the guard keeps each activity registered only
        // once.
        if (!fragmentCallbacks.containsKey(activity)) {
            val callback = FragmentCallbacks()
            fragmentCallbacks.put(activity, callback)
            // Passing true makes the callbacks recursive, so they also cover child fragments.
            activity.r().registerFragmentLifecycleCallbacks(callback, true)
        }
    }

    private fun unregisterFragmentCallbacks(activity: FragmentActivity) {
        // Removing the entry on destroy releases the map's reference to the activity.
        fragmentCallbacks.remove(activity)?.run {
            activity.r().unregisterFragmentLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
        // While disabled, every callback returns early, so no screens are tracked.
        if (!PushAmpState.isEnabled()) return
        onScreenCreated(PushAmpState.forActivity(activity))
        (activity as? FragmentActivity)?.run(::registerFragmentCallbacks)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!PushAmpState.isEnabled()) return
        onScreenDestroyed(PushAmpState.forActivity(activity))
        (activity as? FragmentActivity)?.run(::unregisterFragmentCallbacks)
    }

    override fun onActivityPaused(activity: Activity) {
        if (!PushAmpState.isEnabled()) return
        onScreenPaused(PushAmpState.forActivity(activity))
    }

    override fun onActivityResumed(activity: Activity) {
        if (!PushAmpState.isEnabled()) return
        onScreenResumed(PushAmpState.forActivity(activity))
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        PushAmpState.isEnabled()
    }

    override fun onActivityStarted(activity: Activity) {
        if (!PushAmpState.isEnabled()) return
        onScreenStarted(PushAmpState.forActivity(activity))
        (activity as? FragmentActivity)?.run(::registerFragmentCallbacks)
    }

    override fun onActivityStopped(activity: Activity) {
        if (!PushAmpState.isEnabled()) return
        onScreenStopped(PushAmpState.forActivity(activity))
    }

    private inner class FragmentCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?
        ) {
            if (!PushAmpState.isEnabled()) return
            onScreenCreated(PushAmpState.forFragment(f))
        }

        override fun n(fm: FragmentManager, f: Fragment) {
            if (!PushAmpState.isEnabled()) return
            onScreenDestroyed(PushAmpState.forFragment(f))
        }

        override fun f(fm: FragmentManager, f: Fragment) {
            if (!PushAmpState.isEnabled()) return
            onScreenPaused(PushAmpState.forFragment(f))
        }

        override fun i(fm: FragmentManager, f: Fragment) {
            if (!PushAmpState.isEnabled()) return
            onScreenResumed(PushAmpState.forFragment(f))
        }

        override fun k(fm: FragmentManager, f: Fragment) {
            if (!PushAmpState.isEnabled()) return
            onScreenStarted(PushAmpState.forFragment(f))
        }

        override fun l(fm: FragmentManager, f: Fragment) {
            if (!PushAmpState.isEnabled()) return
            onScreenStopped(PushAmpState.forFragment(f))
        }
    }
}
