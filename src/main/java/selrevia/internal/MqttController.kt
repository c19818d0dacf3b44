/*
 * Manages one MQTT connection that carries in-app messages and remote config updates, built once
 * on the first connect call. connect stores the config, seeds the user and device ids, builds the
 * client, opens the connection and subscribes to the account's config topic. The ids feed a
 * debounced topic state, while client events update a connection state. Once startCollectors is
 * running, each change to either state re-runs setConnected, which subscribes to the current topic
 * only while the client reports CONNECTED.
 */
package selrevia.internal

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import app.gson.GsonConverterFactory
import com.gojek.courier.ClientConfig
import com.gojek.courier.ConnectOptions
import com.gojek.courier.ConnectionConfig
import com.gojek.courier.ConnectionState
import com.gojek.courier.Courier
import com.gojek.courier.EventHandler
import com.gojek.courier.KeepAlive
import com.gojek.courier.MqttClient
import com.gojek.courier.MqttClientFactory
import com.gojek.courier.MqttEvent
import com.gojek.courier.PersistenceOptions
import com.gojek.courier.PingModules
import com.gojek.courier.PingSettings
import com.gojek.courier.QoS
import com.gojek.courier.RetryPolicy
import com.gojek.courier.RxStreamAdapter
import com.gojek.courier.ServerUri
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mqtt.IdParser
import mqtt.MqttConfig
import mqtt.PubSubService
import mqtt.PubSubServiceHolder
import observable.ObservableValue
import observable.ObservableValues

internal object MqttController: DefaultLifecycleObserver, CoroutineScope {
    // Connection
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Delegating to the private scope makes launch and stateIn(this) run on Dispatchers.Default
     * under a SupervisorJob, so one failed collector does not cancel the others.
     */
    override val coroutineContext
        get() = scope.coroutineContext


    private lateinit var app: Application

    /**
     * Set to true before the client is built, so every later connect call returns at once, even if
     * the first call stopped partway.
     */
    private var initialized: Boolean = false
    private val enabledState = MutableStateFlow(false)
    fun disable() {
        enabledState.value = false
    }
    fun enable() {
        enabledState.value = true
    }

    /**
     * userIdFlow and deviceIdFlow are the inputs to topicState; they are written only through
     * updateUserId and updateDeviceId.
     */
    private val userIdFlow = MutableStateFlow<String?>(null)
    private val deviceIdFlow = MutableStateFlow<String?>(null)

    // Subscription to topic
    private val topicState =
        ObservableValues.from(
            combine(userIdFlow, deviceIdFlow) { userId, deviceId -> buildTopic(userId, deviceId) }
                .debounce(100)
                .stateIn(this, SharingStarted.Eagerly, null),
            this
        )

    // Connection handling
    private val connectionState = MutableStateFlow(ConnectionState.INITIALISED)

    /**
     * Shared handler passed to the client in initClient; events reach it only after mqttClient has
     * been assigned there.
     */
    private val mqttEventListener = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: Received event: $mqttEvent")
            // The state is read from the client rather than from the event, so connectionState
            // always mirrors the client's own view.
            connectionState.value = mqttClient.getCurrentState()
            (mqttEvent as? MqttEvent.ConnectionFailure)?.cause?.printStackTrace()
        }
    }

    internal lateinit var mqttConfig: ObservableValue<MqttConfig>
    private lateinit var mqttClient: MqttClient

    private val subscriptions = CompositeDisposable()

    fun updateDeviceId(deviceId: String?) {
        SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: updatedDeviceId: $deviceId")
        deviceIdFlow.value = deviceId
    }

    fun updateUserId(userId: String?) {
        SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: updatedUserId: $userId")
        userIdFlow.value = userId
    }

    /**
     * Safe to call before connect: connectionState is still INITIALISED then, so setConnected does
     * nothing until the client connects. collectLatest cancels a running pass when a newer value
     * arrives.
     */
    fun startCollectors() {
        collectInScope(topicState) { setConnected(true) }
        collectInScope(connectionState) { setConnected(false) }
    }

    /**
     * A null topic leaves the existing subscription in place. Clearing first keeps at most one
     * topic stream alive, so a new topic replaces the old one. Errors are printed and swallowed.
     */
    private fun setConnected(fromTopic: Boolean) {
        SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: topicAndConnectionStateChanged....")
        if (connectionState.value == ConnectionState.CONNECTED) {
            try {
                topicState.value?.let { topic ->
                    subscriptions.clear()
                    PubSubServiceHolder.service.subscribe(topic)
                        .subscribe { messages -> SelreVia.getInstance().inAppMessaging?.updateMessages(messages) }
                        .also(subscriptions::add)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * If accountId parses to P and deviceId is d1, the result is "ANDROID_P_d1". If either part is
     * missing, the result is null.
     */
    private fun buildDeviceId(deviceId: String?): String? {
        val parsedAccId = SelreVia.getInstance()?.getConfig()?.accountId?.let {
            IdParser.parseId(it)
        }

        SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: DEVICE ID: ANDROID_${parsedAccId}_${deviceId}")
        return if (parsedAccId != null && deviceId != null) "ANDROID_${parsedAccId}_$deviceId"
        else null
    }

    /**
     * A user id takes precedence over the device id. If userId is 42, the channel is U42 and the
     * topic is "IN_APP/P/U42". If only deviceId d1 is set, the topic is "IN_APP/P/Ad1". With no id
     * or no parsed account, the result is null.
     */
    private fun buildTopic(userId: String?, deviceId: String?): String? {
        val channel = when {
            userId != null -> "U$userId"
            deviceId != null -> "A$deviceId"
            else -> null
        }
        val parsedAccId = SelreVia.getInstance()?.getConfig()?.accountId?.let {
            IdParser.parseId(it)
        }

        SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: TOPIC: IN_APP/${parsedAccId}/${channel}")
        return if (parsedAccId != null && channel != null) "IN_APP/${parsedAccId}/$channel" else null
    }

    /**
     * Order matters here. mqttConfig must exist before initClient, because ConnectOptionsModifier
     * reads its password on each authenticate. The ids are seeded first so that currentDeviceId
     * can supply the client id.
     */
    fun connect(context: Context, host: String, userName: String, password: String) {
        if (initialized) {
            SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: initialized before!")
            return
        }

        initialized = true
        SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: init connection ")
        app = context.applicationContext as Application
        mqttConfig = ObservableValue(MqttConfig(host, userName, password))

        updateUserId(SelreVia.getInstance()?.getUserId())
        updateDeviceId(SelreVia.getInstance()?.getDeviceId())

        initClient()

        // Connects over ssl on port 8883. The client id falls back to the literal "clientId" when
        // no device id can be built. cleanSession(false) asks the broker to keep the session
        // across reconnects.
        val mqttConnectionProperties: ConnectOptions = ConnectOptions.Builder()
            .serverUris(listOf(ServerUri(host, 8883, "ssl")))
            .clientId(currentDeviceId() ?: "clientId")
            .userName(userName)
            .password(password)
            .cleanSession(false)
            .keepAlive(KeepAlive(30))
            .build()
        mqttClient.connect(mqttConnectionProperties)

        // connect to dynamic config
        val parsedAccId = SelreVia.getInstance()?.getConfig()?.accountId?.let {
            IdParser.parseId(it)
        }
        // The config topic is subscribed only when the account id parses. Its payloads go to
        // DynamicConfigListener, which applies them as JSON.
        if (parsedAccId != null) {
            val config_topic = "APP_CONFIG/$parsedAccId"
            SelreVia.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: connect to config topic: $config_topic")
            mqttClient.subscribe(config_topic to QoS.TWO)
            mqttClient.addMessageListener(config_topic, DynamicConfigListener())
        }
    }

    /**
     * Builds the client that connect uses and passes it the shared event handler and the password
     * modifier.
     */
    private fun initClient() {
        val handler = mqttEventListener
        val conOptModifier = ConnectOptionsModifier()
        val networkMonitors = emptyList<Nothing>()
        val persistenceOptions = PersistenceOptions(100, false)
        val timeout = 30
        val keepAlive = 45
        val backoffSecs = 10L
        val retryIntervalProvider = PingModules.retryIntervalProvider(app, PingSettings())
        val retryConfig = RetryPolicy(1, 9, 2, 10, retryIntervalProvider)
        val connectionConfig = ConnectionConfig(
            retryConfig = retryConfig,
            connectTimeoutSeconds = timeout,
            keepAliveSeconds = keepAlive,
            pingIntervalSeconds = 60L,
            backoffSeconds = backoffSecs
        )
        val dataCaptureModule = PingModules.dataCaptureModule(app, PingSettings())
        val clientConfig =
            ClientConfig(
                connectOptionsModifier = conOptModifier,
                eventHandler = handler,
                dataCaptureModule = dataCaptureModule,
                networkMonitors = networkMonitors,
                persistenceOptions = persistenceOptions,
                connectionConfig = connectionConfig
            )

        // mqttClient must be assigned here before connect and before any event can reach the
        // handler.
        mqttClient = MqttClientFactory.create(app, clientConfig)

        // the courier service is created on top of the MQTT client
        val converterFactories = listOf(GsonConverterFactory())
        val adapterFactories = listOf(RxStreamAdapter())
        val courierConfig = Courier.Configuration(mqttClient, converterFactories, adapterFactories)

        // Registering the Courier-backed service here gives setConnected a
        // PubSubServiceHolder.service to subscribe through.
        PubSubServiceHolder.register(Courier(courierConfig).create(PubSubService::class.java))
    }

    private fun currentDeviceId(): String? {
        return buildDeviceId(deviceIdFlow.value)
    }

    /**
     * Each call launches its own coroutine in this object's scope. The coroutine runs until the
     * scope is cancelled.
     */
    private fun <T> collectInScope(
        flow: Flow<T>,
        collector: suspend (value: T) -> Unit
    ) {
        launch {
            flow.collectLatest(collector)
        }
    }

}
