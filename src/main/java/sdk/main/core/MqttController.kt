/*
 * Connects the SDK to MQTT and routes what arrives there. init stores the application, seeds the
 * user and device id flows, builds mqttClient and courierService, connects using options derived
 * from deviceState, and attaches a listener for the app config topic. topicFlow is derived from
 * the two id flows. startCollectors watches topicFlow and connectionStateFlow, and while the state
 * is CONNECTED each emission re-subscribes to the current topic and passes incoming InAppMessages
 * to the SDK's inAppMessageManager. mqttClient and courierService are lateinit, so init must run
 * before anything reads them.
 */
package sdk.main.core

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import com.gojek.courier.Message
import gf.d2_2
import gf.t0_2
import inapp.InAppMessage
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.c0_2
import kotlinx.coroutines.flow.f_2
import kotlinx.coroutines.flow.stateIn
import mqtt.CourierService
import mqtt.DeviceState
import mqtt.parseAppId
import mqtt.toConnectionOptions
import org.json.JSONObject
import state.StateHolder
import state.stateHolderOf

object MqttController : DefaultLifecycleObserver, CoroutineScope {
    //region Properties
    // Must be ready before topicFlow, which is started in this scope.
    private val scope = CoroutineScope(
        t0_2.c().plus(
            d2_2.b(
                null,
                1,
                null
            )
        )
    )

    private lateinit var application: Application
    private lateinit var mqttClient: v7.e_2
    private lateinit var courierService: CourierService
    /**
     * Set on the first init call so that any later call logs and returns without building a second
     * client.
     */
    private var initialized = false

    private val deviceState: StateHolder<DeviceState> = StateHolder(DeviceState())

    private val foregroundState = MutableStateFlow(false)
    private val userIdFlow = MutableStateFlow<String?>(null)
    private val deviceIdFlow = MutableStateFlow<String?>(null)

    /**
     * The lambda rebuilds the topic from the latest user and device ids. stateIn turns the result
     * into a state flow in this object's scope that starts at null.
     */
    private val topicFlow: StateHolder<String?> = stateHolderOf(
        f_2.g(
            f_2.n(userIdFlow, deviceIdFlow) { userId, deviceId ->
                buildTopicName(userId, deviceId)
            },
            100L,
        ).stateIn(
            scope = this@MqttController,
            started = c0_2.a.a(),
            initialValue = null
        ), this
    )

    /**
     * Pairs each device state with the foreground flag through the lambda.
     */
    private val connectionGateFlow = f_2.n(deviceState, foregroundState) { deviceState, fg ->
        deviceState to fg
    }

    /**
     * Starts at INITIALISED and changes only in mqttEventListener; onConnectionStateChanged
     * subscribes only while it holds CONNECTED.
     */
    private val connectionStateFlow = MutableStateFlow(e8.a_2.INITIALISED)

    private val mqttEventListener = object : k8.b_2 {
        override fun a(mqttEvent: k8.c_2) {
            Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: Received event: $mqttEvent")
            // Re-reads the state from the client on every event, so the state flow follows the
            // client and not the event type.
            connectionStateFlow.value = mqttClient.h()

            val failure = (mqttEvent as? k8.c_2.g_2)?.c()
            failure?.printStackTrace()
        }
    }

    private val subscriptions = nd.a_2()

    /**
     * Delegates to scope, so coroutines started with this object as receiver, such as those from
     * collectInScope and stateIn, run in scope's context.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    //endregion

    //region public functions
    fun init(context: Context) {
        if (initialized) {
            Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: initialized before!")
            return
        }

        initialized = true

        Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: init connection ")
        // The cast throws if the application context is not an Application.
        application = context.applicationContext as Application
        updateUserId(Sdk.getInstance()?.userId)
        updateDeviceId(Sdk.getInstance()?.deviceId)

        // Must precede the connect call below, because mqttClient is lateinit and reading it
        // earlier would throw.
        initMqttClient()

        mqttClient.i(
            deviceState.value.toConnectionOptions(
                resolveDeviceId() ?: "clientId"
            )
        )

        // config topic
        Sdk.getInstance()?.config?.appId?.let(::parseAppId)?.let { appId ->
            val configTopic = "APP_CONFIG/$appId"
            val listener = DynamicConfigListener()
            Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: connect to config topic: $configTopic")
            // The config topic is registered on the client before DynamicConfigListener is
            // attached to it. Both steps are skipped when no app id parses.
            mqttClient.c(configTopic to c7.d_2.TWO)
            mqttClient.b(configTopic, listener)
        }
    }

    /**
     * Each emission from either flow triggers a resubscribe check. This covers both a topic change
     * while connected and a reconnect onto an unchanged topic.
     */
    fun startCollectors() {
        collectInScope(topicFlow) {
            onConnectionStateChanged(true)
        }

        collectInScope(connectionStateFlow) {
            onConnectionStateChanged(false)
        }
    }

    fun onAppBackground() {
        foregroundState.value = false
    }

    fun onAppForeground() {
        foregroundState.value = true
    }


    fun updateDeviceId(deviceId: String?) {
        Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: updatedDeviceId: $deviceId")
        deviceIdFlow.value = deviceId
    }

    fun updateUserId(userId: String?) {
        Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: updatedUserId: $userId")
        userIdFlow.value = userId
    }
    //endregion

    //region Private functions
    private class ConnectOptionsModifier : u7.a_2 {
        override fun a(
            connectOptions: q8.c_2,
            isConnectOnAppForeground: Boolean,
        ): q8.c_2 {
            // Derives new options from connectOptions, passing in the will message of whatever
            // deviceState holds at the moment the client asks.
            return connectOptions.p()
                .s(
                    deviceState
                        .value
                        .getWillMessage()
                )
                .a()
        }
    }

    private class DynamicConfigListener : d8.a_2 {
        override fun a(mqttMessage: e8.b_2) {
            try {
                // A payload that is not Message.Bytes fails this cast, and invalid JSON fails on
                // the next line. Both end in the catch, which only logs, so the config is left as
                // it was.
                val jsonPayload = (mqttMessage.a() as Message.Bytes).a().toString(Charsets.UTF_8)
                val jsonObject = JSONObject(jsonPayload)
                Sdk.getInstance().logger.info("[MQTT_CONTROLLER] dynamic config received $jsonObject")
                Sdk.getInstance().dynamicConfigManager.updateConfig(jsonObject, false)
            } catch (e: Exception) {
                Sdk.getInstance().logger.info("[MQTT_CONTROLLER] dynamic config failed to parse ... ")
            }
        }
    }

    private fun initMqttClient() {
        val logger = x7.a_2
        val connectionEventEmitter = mqttEventListener
        val authenticator = ConnectOptionsModifier()
        // Two ping senders are built from the application: this one goes into the adaptive
        // keep-alive config and the one at 188 goes into the client options. Both need application
        // to be set first.
        val adaptivePingSender = l9.g_2.a(application, l9.f_2())
        val experimentConfigs = w7.a_2(
            adaptiveKeepAliveConfig = q8.a_2(1, 9, 2, 10, adaptivePingSender),
            activityCheckIntervalSeconds = 30,
            inactivityTimeoutSeconds = 45,
            incomingMessagesTTLSecs = 60L,
            incomingMessagesCleanupIntervalSecs = 10L,
        )
        val pingSender = l9.g_2.b(application, l9.f_2())
        mqttClient = b8.d_2.a(
            application,
            x7.b_2(
                logger = logger,
                authenticator = authenticator,
                eventHandler = connectionEventEmitter,
                pingSender = pingSender,
                mqttInterceptorList = emptyList(),
                persistenceOptions = w7.c_2.a_2(100, false),
                experimentConfigs = experimentConfigs,
            )
        )
        // Built around the mqttClient assigned just above, so it must come after that assignment.
        courierService =
            c7.a_2(
                c7.a_2.a_3(
                    mqttClient,
                    listOf(l7.c_2()),
                    listOf(k7.b_2()),
                    logger
                )
            ).a(
                CourierService::class.java
            )
    }

    private fun <T> collectInScope(
        flow: Flow<T>,
        action: suspend (T) -> Unit,
    ) {
        gf.g_2.b(
            this,
            block = {
                f_2.d(
                    flow,
                    action
                )
            }
        )
    }

    private fun resolveDeviceId(): String? = buildDeviceId(deviceIdFlow.value)

    private fun onConnectionStateChanged(isTopicChange: Boolean) {
        Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: topicAndConnectionStateChanged....")
        // If the state is not CONNECTED, nothing happens; a later CONNECTED state emits again and
        // the subscription then happens.
        if (connectionStateFlow.value == e8.a_2.CONNECTED) {
            try {
                val courierTopic = topicFlow.value
                courierTopic?.let {
                    // Called on the stored subscriptions before the new one is added with b, so
                    // each resubscribe deals with the previous entry first.
                    subscriptions.e()

                    courierService.a(it)
                        .L(
                            MessageForwarder()::forwardMessage
                        )
                        .also(subscriptions::b)
                }
            } catch (e: Exception) {
                // Failures are only printed, and the old subscription entries have already been
                // processed by that point.
                e.printStackTrace()
            }
        }
    }

    private class MessageForwarder {
        /**
         * Wraps each single message in a one-element list for onMessagesReceived.
         */
        fun forwardMessage(message: InAppMessage) {
            Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: received: $message")
            Sdk.getInstance().inAppMessageManager.onMessagesReceived(listOf(message))
        }
    }

    //endregion

    private fun buildDeviceId(deviceId: String?): String? {
        val result = deviceId

        val appId = Sdk.getInstance()?.config?.appId?.let(::parseAppId)

        // The log string interpolates nulls as "null", for example ANDROID_null_null. The returned
        // value is null in that case.
        Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: DEVICE ID: ANDROID_${appId}_$result")
        // With app id X and device id d1 this returns ANDROID_X_d1. If either is null, it returns
        // null.
        return appId
            ?.let { value ->
                result?.let { "ANDROID_${value}_$it" }
            }
    }

    private fun buildTopicName(userId: String?, deviceId: String?): String? {
        // A user id takes precedence over a device id. With app id X, userId 42 gives
        // IN_APP/X/U42. With no user id, deviceId d1 gives IN_APP/X/Ad1. If both ids are null or
        // no app id parses, the result is null and no topic is subscribed.
        val id: String? = when {
            userId != null -> "U$userId"
            deviceId != null -> "A$deviceId"
            else -> null
        }

        val appId = Sdk.getInstance()?.config?.appId?.let(::parseAppId)
        Sdk.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: TOPIC: IN_APP/${appId}/$id")
        return appId?.let { value -> id?.let { "IN_APP/$value/$it" } }
    }
}
