/*
 * Runs a WorkManager job that, on its own thread, first offers a cached push message for display
 * and then opens an MQTT connection to receive inbox messages for this device. Identity comes from
 * the SDK singleton: the base64 account id becomes a numeric merchant id, and the user id or
 * device id picks the topic filter. Each incoming JSON payload with an id goes through
 * showMessage, which either shows a notification or stores the message with an expiry. The
 * companion keeps the previous run's subscription so the next run can remove it.
 */
package selrevia.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.message.Message
import com.gojek.courier.Authenticator
import com.gojek.courier.ClientConfig
import com.gojek.courier.ConnectOptions
import com.gojek.courier.EventHandler
import com.gojek.courier.KeepAlive
import com.gojek.courier.MessageListener
import com.gojek.courier.MqttClient
import com.gojek.courier.MqttClientFactory
import com.gojek.courier.MqttEvent
import com.gojek.courier.MqttMessage
import com.gojek.courier.PersistenceOptions
import com.gojek.courier.PingModules
import com.gojek.courier.PingSettings
import com.gojek.courier.QoS
import com.gojek.courier.ServerUri
import io.valmelio.sdk.reactbridge.ReactJsonConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import model.MqttCredentials
import app.screen.PushMessage
import java.util.Calendar
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import java.util.Date

/**
 * The unchecked-cast suppression covers the cast of the parsed "data" entry to a string map in the
 * message listener.
 */
@Suppress("UNCHECKED_CAST")
class PushAmpWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {
    private var worker_started = false
    private lateinit var workerThread: Thread
    /**
     * Reset when the thread starts; the event listener adds the 180-second timeout to it.
     */
    private var last_check_timestamp = TimeSource.Monotonic.markNow()
    val timeout = 180.toDuration(DurationUnit.SECONDS)

    private lateinit var mqttClient: MqttClient

    /**
     * Built once per worker instance from the application context and handed to every client
     * config this worker creates.
     */
    private val dataCaptureModule: PingSettings = PingModules
        .dataCaptureModule(
            applicationContext,
            PingSettings(100L)
        )

    /**
     * Passed to the client config as its event handler, so connection events from the MQTT client
     * arrive in onEvent.
     */
    private val mqttEventListener = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            last_check_timestamp + timeout
        }
    }

    override fun doWork(): Result {
        val app = applicationContext
        // Captured by the thread and by the message listener; once it turns true, showMessage
        // stores later messages instead of showing them, so a run shows at most one notification.
        var messageDisplayedInThisSession = false

        SelreVia.getInstance().logger.debug("<PAMP> WORKER is starting")

        // All network work happens on this plain thread, so doWork does not wait for the
        // connection or for any message.
        workerThread = Thread {
            try {
                this.last_check_timestamp = TimeSource.Monotonic.markNow()
                SelreVia.getInstance().logger.debug("<PAMP> WORKER check with backend")

                // The cached message is handled before connecting, so a message stored by an
                // earlier run can be shown before new ones arrive.
                val existHigherPriorityMessage = MautoStore.getCachedPushMessage(app)

                if (existHigherPriorityMessage != null) {
                    val messageMap = existHigherPriorityMessage.getData()

                    // A cached message without data is not shown and stays in the store as it was.
                    messageDisplayedInThisSession = if (messageMap == null) {
                        false
                    } else {
                        showMessage(
                            messageMap,
                            null,
                            messageDisplayedInThisSession,
                            app
                        )
                    }
                    // Shown once: stored back dismissed, so later runs don't show it again.
                    if (messageDisplayedInThisSession) {
                        existHigherPriorityMessage.dismiss()
                        MautoStore.storePushMessage(existHigherPriorityMessage, app, true)
                    }
                }

                val userId: String? = SelreVia.getInstance()?.getUserId()
                val anId: String? = SelreVia.getInstance()?.getDeviceId()
                // String templates turn a null config field into the text "null", so a missing
                // host, user or password still yields a credential object.
                val deviceInfo = MqttCredentials(
                    "${SelreVia.getInstance().getConfig().mqttHost}",
                    "${SelreVia.getInstance().getConfig().mqttUser}",
                    "${SelreVia.getInstance().getConfig().mqttPassword}",
                )

                // The user id wins over the device id: user "42" gives "U42", and with no user but
                // device "x7" the filter is "Ax7".
                val filterId: String?
                if (userId != null) filterId = "U$userId"
                else if (anId != null) filterId = "A$anId"
                else filterId = null

                val merchantIdBase64Encoded = SelreVia.getInstance()?.getConfig()?.accountId
                var merchantId = 0L
                val pidBytes =
                    Base64.decode(merchantIdBase64Encoded, Base64.DEFAULT)
                // the decoded bytes form a big-endian number
                for (pidByte in pidBytes) {
                    // Example: bytes 0x01, 0x02 give (1 shl 8) + 2 = 258; the 0xFF mask turns a
                    // byte of -1 into 255, and past eight bytes the earliest bytes are shifted
                    // out.
                    merchantId = merchantId shl 8
                    merchantId = merchantId + (pidByte.toInt() and 0xFF)
                }

                // This requires an anonymous id, so filterId is never null inside this block, even
                // when there is no user id.
                if (merchantIdBase64Encoded != null && anId != null) {
                    // With merchant id 258, device id "abc" and user "42", the client id is
                    // "ANDROID_258_abc" and the topic "IN_BOX/258/U42".
                    val deviceId = "ANDROID_" + merchantId + "_" + anId
                    val mqtt_topic = "IN_BOX/" + merchantId + "/" + filterId
                    val mqttConfig = ClientConfig(
                        eventHandler = mqttEventListener,
                        dataCaptureModule = dataCaptureModule,
                        networkMonitors = emptyList(),
                        persistenceOptions = PersistenceOptions(100, false),
                        connectOptionsModifier = object : Authenticator {
                            // isReconnect is ignored, so the first connect and every reconnect
                            // carry the same credential password.
                            override fun authenticate(
                                connectOptions: ConnectOptions,
                                isReconnect: Boolean
                            ): ConnectOptions {
                                return connectOptions
                                    .newBuilder()
                                    .password(deviceInfo.getPassword())
                                    .build()
                            }
                        }
                    )

                    mqttClient = MqttClientFactory.create(app, mqttConfig)

                    // Port 8883 selects the "ssl" scheme and any other port "tcp"; with
                    // cleanSession false and a fixed client id, the broker keeps the session's
                    // subscriptions and queued messages between connections, as MQTT defines.
                    val mqttConnOptions =
                        ConnectOptions.Builder().serverUris(
                            listOf(
                                ServerUri(
                                    deviceInfo.getHost(),
                                    deviceInfo.getPort(),
                                    if (deviceInfo.getPort() == 8883) "ssl" else "tcp"
                                )
                            )
                        )
                            .clientId(deviceId).userName(deviceInfo.getUsername()).password(deviceInfo.getPassword())
                            .cleanSession(false)
                            .keepAlive(KeepAlive(30))
                            .build()

                    mqttClient.connect(mqttConnOptions)

                    SelreVia.getInstance()?.logger?.info("<PAMP> Worker subscribe  TOPIC: ${mqtt_topic} with deviceId $deviceId")
                    // QoS 2 asks the broker for exactly-once delivery of each inbox message.
                    mqttClient.subscribe(
                        mqtt_topic to QoS.TWO
                    )


                    val mqttApiListener = object :
                        MessageListener {
                        override fun onMessageReceived(mqttMessage: MqttMessage) {
                            try {
                                // Only byte payloads are handled; any other message type throws a
                                // ClassCastException, which the catch below logs.
                                val payload =
                                    (mqttMessage.message as Message.Bytes).bytes
                                        .toString(Charsets.UTF_8)

                                // Gson maps JSON numbers in an untyped map to Double, which is why
                                // showMessage reads a time_to_live as a Double.
                                val mapType =
                                    object :
                                        TypeToken<Map<String?, Any?>?>() {
                                    }.type
                                val inboxMessage: Map<String, Any> = Gson().fromJson(
                                    payload,
                                    mapType
                                )
                                // A payload without a "data" object makes this cast throw, and the
                                // message is dropped after the error is logged.
                                val data: Map<String, String> =
                                    inboxMessage["data"] as MutableMap<String, String>
                                val ttl = inboxMessage["time_to_live"]

                                SelreVia.getInstance().logger.debug("<PAMP> received an inbox message with payload: $payload")

                                // Messages without an id are ignored, since showMessage needs the
                                // id to store a PushMessage.
                                if (data["id"] != null) {
                                    // The OR keeps the flag true once any message of this run has
                                    // been shown.
                                    messageDisplayedInThisSession = showMessage(
                                        data,
                                        ttl,
                                        messageDisplayedInThisSession,
                                        app
                                    ) || messageDisplayedInThisSession
                                    SelreVia.getInstance().logger.info("<PAMP> displayed a message (${messageDisplayedInThisSession}) with id: ${data["id"]}")
                                }
                            } catch (ex: Exception) {
                                SelreVia.getInstance().logger.error("<PAMP> parsing message failed: ${ex.message}")
                            }
                        }
                    }
                    mqttClient.addMessageListener(
                        mqtt_topic,
                        mqttApiListener
                    )
                    // The previous run's listener and subscription go, so they don't pile up run
                    // after run.
                    lastRun?.let { (client, topic, listener) ->
                        client.removeMessageListener(topic, listener)
                        client.unsubscribe(topic)
                    }
                    // Kept in the companion so the reference outlives this worker instance and
                    // reaches the next run.
                    lastRun = Triple(mqttClient, mqtt_topic, mqttApiListener)
                }
            } catch (ex: Exception) {
                // Any failure on the thread ends up only in this log; it cannot change the result
                // doWork has already returned.
                SelreVia.getInstance().logger.error("<PAMP> the whole things goes wrong" + ex.message)
            }
        }
        workerThread.start()
        worker_started = true
        SelreVia.getInstance().logger.info("<PAMP> WORKER Thread started " + workerThread.id)
        // Success is reported as soon as the thread starts, whether or not the connection later
        // works.
        return Result.success()
    }

    /**
     * Returns true only when a notification was actually shown; in the storing branch it always
     * returns false.
     */
    fun showMessage(
        data: Map<String, String>,
        ttl: Any?,
        last_notification_is_displayed: Boolean,
        app: Context
    ): Boolean {
        val displayed: Boolean

        if (last_notification_is_displayed || isOutsideDndWindow) {
            val expDate = Calendar.getInstance()
            expDate.time = Date()

            try {
                if (ttl == null) {
                    // Without a ttl the message expires 28 days from now; a ttl of 3600.0 gives
                    // one hour, and a ttl that is not a Double falls into the catch and also gets
                    // 28 days.
                    expDate.add(Calendar.DATE, 28)
                } else {
                    expDate.add(Calendar.SECOND, (ttl as Double).toInt())
                }
            } catch (ignored: Exception) {
                expDate.add(Calendar.DATE, 28)
            }
            // Without an id there is no PushMessage, and null is passed to the store.
            val pm = data["id"]?.let { PushMessage(it, false, expDate.time, data) }
            MautoStore.storePushMessage(
                pm,
                app,
                false
            )
            displayed = false
        } else {
            // The app icon is the default; if the app has no meta-data bundle or the lookup
            // throws, the exception is swallowed and that icon stays.
            var icon = app.applicationInfo.icon
            try {
                val useApp: ApplicationInfo =
                    app.packageManager.getApplicationInfo(
                        app.packageName,
                        PackageManager.GET_META_DATA
                    )
                val bundle = useApp.metaData
                icon = bundle.getInt(ReactJsonConverter.DEFAULT_ICON_META_KEY, app.applicationInfo.icon)
            }
            catch (e: Exception) {
            }

            // Without a saved channel id, the fixed channel name below is used.
            val channelId = MautoStore.getLatestPushChannelId(app)
            displayed = PushManager.showNotification(
                app,
                data,
                if (channelId != null) channelId else "INT_TMP_MARKETING_AMPLIFIER",
                icon,
                null
            )
        }
        return displayed
    }

    /**
     * True unless the current hour lies in the range dndFrom + 1 up to dndTo - 1: with dndFrom 8
     * and dndTo 20, hours 9 to 19 give false and the notification is shown, while hours 8 and 20
     * give true and the message is stored. If dndFrom + 1 >= dndTo, the range is empty and the
     * result is always true.
     */
    private val isOutsideDndWindow: Boolean
        get() = try {
            val dndFrom: Int = SelreVia.getInstance().dynamicConfig.getValue("pushAmpDDFrom") as Int
            val dndTo: Int = SelreVia.getInstance().dynamicConfig.getValue("pushAmpDDTo") as Int
            val now = Calendar.getInstance()
            val hourOfDay: Int = now.get(Calendar.HOUR_OF_DAY)
            // The logged flag is the same boolean the getter returns.
            SelreVia.getInstance()?.logger?.debug("<PAMP> DnD from $dndFrom, DnDTo  $dndTo, hourOfDay $hourOfDay, DND APPLIED? ${dndFrom + 1 > hourOfDay || hourOfDay >= dndTo}")
            !(dndFrom + 1 <= hourOfDay && hourOfDay < dndTo)
        } catch (ex: Exception) {
            // Missing values or values that are not Int end up here, so every message is then
            // stored instead of shown.
            true
        }

    private companion object {
        /** The client, topic and listener of the latest run, released when the next run subscribes. */
        var lastRun: Triple<MqttClient, String, MessageListener>? = null
    }
}
