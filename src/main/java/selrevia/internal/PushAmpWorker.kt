package selrevia.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.message.Message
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

    private lateinit var mqttClient: u7.e_2

    private val connectionConfig: k9.f_2 = k9.g_2
        .b(
            applicationContext,
            k9.f_2(100L)
        )

    private val mqttEventListener = object : j8.b_2 {
        override fun a(mqttEvent: j8.c_2) {
            last_check_timestamp + timeout
        }
    }

    /**
     * Connecting and subscribing run on a separate thread. The worker finishes before any message
     * arrives, and each message is handled later by the listener.
     */
    override fun doWork(): Result {
        val app = applicationContext
        // The cached-message check and the listener both set this. Once it is true, later messages
        // in this run are stored instead of shown.
        var messageDisplayedInThisSession = false

        SelreVia.getInstance().logger.debug("<PAMP> WORKER is starting")

        workerThread = Thread {
            try {
                this.last_check_timestamp = TimeSource.Monotonic.markNow()
                SelreVia.getInstance().logger.debug("<PAMP> WORKER check with backend")

                val existHigherPriorityMessage = MautoStore.getCachedPushMessage(app)

                if (existHigherPriorityMessage != null) {
                    val messageMap = existHigherPriorityMessage.getData()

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
                val deviceInfo = MqttCredentials(
                    "${SelreVia.getInstance().getConfig().mqttHost}",
                    "${SelreVia.getInstance().getConfig().mqttUser}",
                    "${SelreVia.getInstance().getConfig().mqttPassword}",
                )

                // The user id takes priority over the anonymous id, and the prefix tells which one
                // was used. For example, user 42 gives "U42".
                val FilterId: String?
                if (userId != null) FilterId = "U$userId"
                else if (anId != null) FilterId = "A$anId"
                else FilterId = null

                val merchantIdBase64Encoded = SelreVia.getInstance()?.getConfig()?.accountId
                var merchantId = 0L
                val pidBytes =
                    Base64.decode(merchantIdBase64Encoded, Base64.DEFAULT)
                // the decoded bytes form a big-endian number
                for (anIbuf in pidBytes) {
                    // For example, bytes 0x01 0x02 give 0x0102 = 258. Only the last 8 bytes count,
                    // because earlier ones are shifted out of the Long.
                    merchantId = merchantId shl 8
                    merchantId = merchantId + (anIbuf.toInt() and 0xFF)
                }

                // This requires an anonymous id, so FilterId is never null inside this block, even
                // when there is no user id.
                if (merchantIdBase64Encoded != null && anId != null) {
                    val deviceId = "ANDROID_" + merchantId + "_" + anId
                    // For example, merchant 258 and user 42 give "IN_BOX/258/U42".
                    val mqtt_topic = "IN_BOX/" + merchantId + "/" + FilterId
                    val mqttConfig = w7.a_2(
                        eventHandler = mqttEventListener,
                        dataCaptureModule = connectionConfig,
                        networkMonitors = emptyList(),
                        httpClient = v7.c_2.a_2(100, false),
                        connectOptionsModifier = object : t7.a_2 {
                            // Called on every connect and reconnect, and sets the password on the
                            // options each time.
                            override fun a(
                                connectOptions: p8.c_2,
                                isReconnect: Boolean
                            ): p8.c_2 {
                                return connectOptions
                                    .p()
                                    .s(deviceInfo.getPassword())
                                    .a()
                            }
                        }
                    )

                    mqttClient = a8.d_2.a(app, mqttConfig)

                    // Port 8883, the standard MQTT-over-TLS port, selects "ssl"; any other port
                    // uses plain "tcp".
                    val mqttConnOptions =
                        p8.c_2.a_2().t(
                            listOf(
                                p8.f_2(
                                    deviceInfo.getHost(),
                                    deviceInfo.getPort(),
                                    if (deviceInfo.getPort() == 8883) "ssl" else "tcp"
                                )
                            )
                        )
                            .c(deviceId).A(deviceInfo.getUsername()).s(deviceInfo.getPassword())
                            .b(false)
                            .r(p8.b_2(30))
                            .a()

                    mqttClient.g(mqttConnOptions)

                    SelreVia.getInstance()?.logger?.info("<PAMP> Worker subscribe  TOPIC: ${mqtt_topic} with deviceId $deviceId")
                    mqttClient.a(
                        mqtt_topic to b7.d_2.TWO
                    )


                    val mqttApiListener = object :
                        c8.a_2 {
                        override fun a(mqttMessage: d8.b_2) {
                            try {
                                // A payload that is not Message.Bytes throws here; the catch below
                                // only logs it.
                                val payload =
                                    (mqttMessage.a() as Message.Bytes).bytes
                                        .toString(Charsets.UTF_8)

                                val mapkey =
                                    object :
                                        TypeToken<Map<String?, Any?>?>() {
                                    }.type
                                val Brand: Map<String, Any> = Gson().fromJson(
                                    payload,
                                    mapkey
                                )
                                val data: Map<String, String> =
                                    Brand["data"] as MutableMap<String, String>
                                // Gson turns JSON numbers into Double, which is the type
                                // showMessage casts ttl to.
                                val ttl = Brand["time_to_live"]

                                SelreVia.getInstance().logger.debug("<PAMP> received an inbox message with payload: $payload")

                                // Messages without an id are dropped.
                                if (data["id"] != null) {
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
                    mqttClient.i(
                        mqtt_topic,
                        mqttApiListener
                    )
                    // The previous run's listener and subscription go, so they don't pile up run
                    // after run.
                    lastRun?.let { (client, topic, listener) ->
                        client.removeListener(topic, listener)
                        client.unsubscribe(topic)
                    }
                    lastRun = Triple(mqttClient, mqtt_topic, mqttApiListener)
                }
            } catch (ex: Exception) {
                SelreVia.getInstance().logger.error("<PAMP> the whole things goes wrong" + ex.message)
            }
        }
        workerThread.start()
        worker_started = true
        SelreVia.getInstance().logger.info("<PAMP> WORKER Thread started " + workerThread.id)
        // Success is reported as soon as the thread starts; any failure inside the thread is only
        // logged.
        return Result.success()
    }

    fun showMessage(
        data: Map<String, String>,
        ttl: Any?,
        last_notification_is_displayed: Boolean,
        app: Context
    ): Boolean {
        val last_notification_is_displayed1: Boolean

        // If a notification was already shown in this run, or isOutsideDndWindow is true, the
        // message is stored for later instead of displayed, and false is returned.
        if (last_notification_is_displayed || isOutsideDndWindow) {
            val expDate = Calendar.getInstance()
            expDate.time = Date()

            try {
                // Expiry is ttl seconds from now, so 3600.0 gives one hour. A missing or
                // non-Double ttl gives 28 days.
                if (ttl == null) {
                    expDate.add(Calendar.DATE, 28)
                } else {
                    expDate.add(Calendar.SECOND, (ttl as Double).toInt())
                }
            } catch (ignored: Exception) {
                expDate.add(Calendar.DATE, 28)
            }
            val pm = data["id"]?.let { PushMessage(it, false, expDate.time, data) }
            MautoStore.storePushMessage(
                pm,
                app,
                false
            )
            last_notification_is_displayed1 = false
        } else {
            // The app icon is the fallback; the manifest meta-data key can override it.
            var icon = app.applicationInfo.icon
            try {
                val useApp: ApplicationInfo =
                    app.packageManager.getApplicationInfo(
                        app.packageName,
                        PackageManager.GET_META_DATA
                    )
                // metaData is null when the manifest declares none. getInt then throws, and the
                // empty catch keeps the app icon.
                val bundle = useApp.metaData
                icon = bundle.getInt(ReactJsonConverter.DEFAULT_ICON_META_KEY, app.applicationInfo.icon)
            }
            catch (e: Exception) {
            }

            // When no channel id is stored, a fixed fallback channel is used.
            val channelId = MautoStore.getLatestPushChannelId(app)
            last_notification_is_displayed1 = PushManager.showNotification(
                app,
                data,
                if (channelId != null) channelId else "INT_TMP_MARKETING_AMPLIFIER",
                icon,
                null
            )
        }
        return last_notification_is_displayed1
    }

    /**
     * True for every hour except dndFrom+1 through dndTo-1. For example, from 8 to 22 gives false
     * for hours 9 to 21 and true at 8 and 22. Missing or non-Int settings also give true, so
     * messages are stored.
     */
    private val isOutsideDndWindow: Boolean
        get() = try {
            val dndFrom: Int = SelreVia.getInstance().dynamicConfig.getValue("pushAmpDDFrom") as Int
            val dndTo: Int = SelreVia.getInstance().dynamicConfig.getValue("pushAmpDDTo") as Int
            val now = Calendar.getInstance()
            val hourOfDay: Int = now.get(Calendar.HOUR_OF_DAY)
            SelreVia.getInstance()?.logger?.debug("<PAMP> DnD from $dndFrom, DnDTo  $dndTo, hourOfDay $hourOfDay, DND APPLIED? ${dndFrom + 1 > hourOfDay || hourOfDay >= dndTo}")
            !(dndFrom + 1 <= hourOfDay && hourOfDay < dndTo)
        } catch (ex: Exception) {
            true
        }

    private companion object {
        /** The client, topic and listener of the latest run, released when the next run subscribes. */
        var lastRun: Triple<u7.e_2, String, c8.a_2>? = null
    }
}
