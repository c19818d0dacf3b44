/*
 * Tracks lifecycle state and resumed time for activities, fragments and named custom screens, and
 * shows in-app messages either when a screen resumes or when a recorded event matches a message
 * trigger. Activity and fragment callbacks and navigateToCustomScreen all feed the onScreen*
 * methods, which update the shared screenStates map. The clock observer reads ticks from
 * getStateFlow and adds the elapsed time to each resumed screen and, while the process is resumed,
 * to clockState. Recorded events pass from onEvent through messageChannel into messageFlow.
 * Per-message event collectors are rebuilt only when processMessages runs.
 */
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
import inapp.InAppMessage
import inapp.MessageProcessor
import app.screen.ScreenData
import types.ScreenType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import trigger.EventTrigger
import trigger.Trigger
import app.time.Clock
import util.StateMap

/**
 * Each lifecycle callback except onActivitySaveInstanceState returns early when isEnabled() is
 * false, so no screen state changes while it is disabled.
 */
class ModuleIAMFlows(private val iamModule: InAppMessagingModule) : Application.ActivityLifecycleCallbacks,
    EventRecorder.EventListener {
    /**
     * Decides, on resume, whether a message applies, given the screen name and that screen's
     * accumulated timeSpentOn.
     */
    private val messageProcessor = MessageProcessor()

    /**
     * An entry exists from a screen's create to its destroy; the pause, start, stop, resume and
     * data updates do nothing for screens missing from the map.
     */
    private val screenStates = StateMap<ScreenUnion, ScreenData>(HashMap())
    /**
     * An unbuffered channel; receiveAsFlow hands each element to a single receiver, so it is
     * fanned out to many filters through shareIn.
     */
    private val messageChannel = Channel<EventTrigger>()
    /**
     * Starts collecting at once in getScope(); replay 0 means collectors that subscribe later
     * never see earlier events.
     */
    private val messageFlow: SharedFlow<EventTrigger> = messageChannel.receiveAsFlow().shareIn(
        getScope(),
        SharingStarted.Eagerly,
        0
    )
    private val clockState = MutableStateFlow(0L)
    private var lastTickTime = Clock.now()
    lateinit private var collectScope: CoroutineScope
    @Keep
    private val clockObserver: Job = getScope().launch(Dispatchers.Default) {
        getStateFlow().collect { tick ->
            screenStates.forEach { (_, data) ->
                if (data.state.isAtLeast(Lifecycle.State.RESUMED)) {
                    data.timeSpentOn += tick - data.lastTimeCheck
                }
                data.lastTimeCheck = tick
            }
            // The process-wide total grows only while the app is in the foreground. With
            // lastTickTime 2000 and tick 2300 it grows by 300, and otherwise the baseline still
            // advances.
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                clockState.value = clockState.value + (tick - lastTickTime)
            }
            lastTickTime = tick
        }
    }

    /**
     * Both onActivityCreated and onActivityStarted register, so this map keeps one callback per
     * activity and prevents a second registration.
     */
    private val fragmentCallbacks = HashMap<FragmentActivity, FragmentCallbacks>()

    private var messageFlows = listOf<Flow<InAppMessage>>()

    private var collectJobs = listOf<Job?>()

    private var pendingMessages: List<Any> = ArrayList()

    /**
     * Only key, map and userDetails reach the trigger. A null map becomes an empty HashMap.
     */
    override fun onEvent(
        key: String,
        map: Map<*, *>?,
        userDetails: UserDetails<*>?,
        instant: Timestamps.Fixed,
        withLocation: Boolean,
        invokeForward: Boolean
    ) {
        try {
            val event = EventTrigger(key, map ?: kotlin.collections.HashMap<String, Any>(), userDetails)
            // trySend never suspends. Any failure is reported in its result rather than thrown.
            messageChannel.trySend(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when there is no trigger or no trigger event, so that message gets no event
     * collector. Otherwise it keeps only events whose key equals the trigger event.
     */
    private fun createMessageFlow(trigger: Trigger?): Flow<Trigger>? =
        trigger?.event?.let { event -> messageFlow.filter { it.key == event } }


    fun processMessages() {
        SelreVia.getInstance()?.logger?.info("<MInAppFlows> start processing messages ${iamModule.messages}")
        if (iamModule.messages.isEmpty())
            cancelJob()
        else startJob()

        // Old collectors and their scope are cancelled before rebuilding, so a message is not
        // shown twice for one event after repeated calls.
        collectJobs.forEach { it?.cancel() }
        if (this::collectScope.isInitialized)
            collectScope.cancel()
        // SupervisorJob keeps one failing collector from cancelling the others.
        collectScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        messageFlows = iamModule
            .messages
            .map {
                val message = InAppMessage.cast(it.value)
                // Messages whose flow is null are dropped by filterNotNull below.
                createMessageFlow(message.trigger)?.map { message }
            }
            .filterNotNull()
        // One coroutine per message. Each matching event shows the message directly, without
        // consulting messageProcessor.
        collectJobs = messageFlows.map {
            collectScope.launch(Dispatchers.Default) {
                it.collect { message ->
                    iamModule.showMessage(InAppMessage.cast(message))
                }
            }
        }
    }

    /**
     * Tracked NamedScreen screens are torn down first. If the target is already tracked as one, it
     * is recreated with a fresh ScreenData.
     */
    fun navigateToCustomScreen(customScreen: String, customData: Map<String, Any>?) {
        val currentScreen = customScreen.forTag()
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> custom navigation to $currentScreen")
        // copied first, because destroying a screen removes it from the map
        screenStates.keys.toTypedArray().forEach { screen ->
            if (screen != null && screen.screenType == ScreenType.NamedScreen) {
                onScreenPaused(screen)
                onScreenStopped(screen)
                onScreenDestroyed(screen)
            }
        }
        // The target is walked up through created, started and resumed, so the resume step
        // evaluates messages for it. A null state fails the == false checks and skips the step.
        if (screenStates[currentScreen] == null) {
            onScreenCreated(currentScreen)
        }
        if (screenStates[currentScreen]?.state?.isAtLeast(Lifecycle.State.STARTED) == false) {
            onScreenStarted(currentScreen)
        }
        if (screenStates[currentScreen]?.state?.isAtLeast(Lifecycle.State.RESUMED) == false) {
            onScreenResumed(currentScreen)
        }
        // Extras are stored only after the resume step has run.
        updateScreenData(currentScreen, customData)
    }


    /**
     * Overwrites any existing entry, which discards its accumulated time.
     */
    fun onScreenCreated(screen: ScreenUnion) {
        screenStates[screen] = ScreenData(state = Lifecycle.State.CREATED)
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> onCreated ${screen.screenName}")
    }

    /**
     * Stores the given data on the screen's state, if the screen is tracked
     */
    private fun updateScreenData(screen: ScreenUnion, screenData: Map<String, Any>?) {
        screenStates[screen]?.run {
            extras = screenData
        }
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> updateScreenData ${screen.screenName}")
    }
    fun onScreenDestroyed(screen: ScreenUnion) {
        screenStates.remove(screen)
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> onDestroyed ${screen.screenName}")
    }

    /**
     * A paused screen is recorded as STARTED, the state Android reports after pause, so the clock
     * stops counting it.
     */
    fun onScreenPaused(screen: ScreenUnion) {
        screenStates[screen]?.run {
            state = Lifecycle.State.STARTED
        }
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> onPaused ${screen.screenName}")
    }

    fun onScreenResumed(screen: ScreenUnion) {
        screenStates[screen]?.run {
            // Resetting the check time means only time since this resume is counted.
            lastTimeCheck = Clock.now()
            state = Lifecycle.State.RESUMED
            // Every loaded message is evaluated. A non-null result from the processor is shown.
            iamModule.messages.values.forEach {
                messageProcessor.process(InAppMessage.cast(it), screen.screenName, timeSpentOn)
                    ?.let(iamModule::showMessage)
            }
        }
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> onResumed ${screen.screenName}")
    }
    fun onScreenStarted(screen: ScreenUnion) {
        screenStates[screen]?.run {
            state = Lifecycle.State.STARTED
        }
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> onStarted ${screen.screenName}")

    }

    /**
     * A stopped screen is recorded as CREATED.
     */
    fun onScreenStopped(screen: ScreenUnion) {
        screenStates[screen]?.run {
            state = Lifecycle.State.CREATED
        }
        SelreVia.getInstance()?.logger?.debug("<MInAppFlows> onStopped ${screen.screenName}")
    }


    private fun registerFragmentCallbacks(activity: FragmentActivity) {
        if (!fragmentCallbacks.containsKey(activity)) {
            val callback = FragmentCallbacks()
            fragmentCallbacks.put(activity, callback)
            // Passing true also reports child fragments nested inside this activity's fragments.
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(callback, true)
        }
    }

    private fun unregisterFragmentCallbacks(activity: FragmentActivity) {
        // remove returns the stored callback, so unregistering happens only for activities that
        // were registered.
        fragmentCallbacks.remove(activity)?.run {
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
        if (!isEnabled()) return
        onScreenCreated(activity.forActivity())
        (activity as? FragmentActivity)?.run(::registerFragmentCallbacks)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!isEnabled()) return
        onScreenDestroyed(activity.forActivity())
        (activity as? FragmentActivity)?.run(::unregisterFragmentCallbacks)
    }

    override fun onActivityPaused(activity: Activity) {
        if (!isEnabled()) return
        onScreenPaused(activity.forActivity())
    }

    override fun onActivityResumed(activity: Activity) {
        if (!isEnabled()) return
        onScreenResumed(activity.forActivity())
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // The result is ignored, and no screen state changes here.
        isEnabled()
    }

    override fun onActivityStarted(activity: Activity) {
        if (!isEnabled()) return
        onScreenStarted(activity.forActivity())
        (activity as? FragmentActivity)?.run(::registerFragmentCallbacks)
    }

    override fun onActivityStopped(activity: Activity) {
        if (!isEnabled()) return
        onScreenStopped(activity.forActivity())
    }

    /**
     * Fragment entries start when the fragment's view is created and end only when the fragment
     * itself is destroyed.
     */
    private inner class FragmentCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?
        ) {
            if (!isEnabled()) return
            onScreenCreated(f.forFragment())
        }

        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
            if (!isEnabled()) return
            onScreenDestroyed(f.forFragment())
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            if (!isEnabled()) return
            onScreenPaused(f.forFragment())
        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (!isEnabled()) return
            onScreenResumed(f.forFragment())
        }

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            if (!isEnabled()) return
            onScreenStarted(f.forFragment())
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            if (!isEnabled()) return
            onScreenStopped(f.forFragment())
        }
    }
}
