/*
 * Runs a background job that starts its own thread, first handling any message stored earlier,
 * then connecting to a message broker and subscribing to an inbox topic built from the project id
 * and the current user or anonymous id. Incoming inbox messages go through InboxMessageListener to
 * handleMessage, which either displays a notification or stores the message with an expiry for
 * later. One BooleanRef is shared by the pending-message step and the listener, so once a message
 * has been displayed, every later message in that run is stored instead. doWork reports success as
 * soon as the thread starts, without waiting for it.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import model.BrokerData
import model.PushAmpMessage

class PushAmpWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * Built with a value of 100 and handed to the client below as its pingSender.
     */
    private val pushStore = l9.g_2.b(applicationContext, l9.f_2(100L))
    val timeoutSeconds = 180.toDuration(DurationUnit.SECONDS)
    private var workerStarted = false
    /**
     * Assigned only in checkWithBackend when both a project id and an anonymous id exist.
     */
    private lateinit var mqttClient: v7.e_2
    private lateinit var workerThread: Thread
    private var lastCheckTime = TimeSource.Monotonic.markNow()

    private val mqttEventListener = object : k8.b_2 {
        override fun a(mqttEvent: k8.c_2) {
            lastCheckTime + timeoutSeconds
        }
    }

    override fun doWork(): Result {

        val context = applicationContext
        val displayed = Ref.BooleanRef()
        Sdk.getInstance().logger.debug("[PUSH_AMP] WORKER is starting")

        // doWork does not join this thread, so the success it returns says only that the thread
        // was started.
        workerThread = Thread {
            checkWithBackend(context, displayed)
        }
        workerThread.start()
        workerStarted = true
        Sdk.getInstance().logger.info("[PUSH_AMP] WORKER Thread started " + workerThread.id)

        return Result.success()
    }

    private fun checkWithBackend(app: Context, displayed: Ref.BooleanRef) {

        try {
            lastCheckTime = TimeSource.Monotonic.markNow()
            Sdk.getInstance().logger.debug("[PUSH_AMP] WORKER check with backend")

            // a message stored earlier is handled before connecting
            CoreUtils.loadPendingMessage(app)?.let {
                // The stored message is passed with a null expiry, so if it is stored again it
                // gets the 28-day default; a stored entry without data leaves displayed false.
                displayed.element = it.data?.let { message ->
                    handleMessage(message, null, displayed.element, app)
                } ?: false
            }


            val userId = Sdk.getInstance()?.userId()
            val anonId = Sdk.getInstance()?.anonymousId()

            val brokerData = BrokerData()

            // A signed-in user id takes precedence: user id 42 gives "U42", while no user id and
            // anonymous id abc give "Aabc".
            val recipient = if (userId != null) "U$userId" else if (anonId != null) "A$anonId" else null
            val proj = Sdk.getInstance()?.projectConfig()?.projectId
            val decodedToNumber = Base64.decode(proj,0)
            // Folds the decoded bytes big-endian into one Long: bytes 0x01, 0x02 give (1 shl 8) +
            // 2 = 258. Masking with 0xff keeps negative bytes positive, and beyond eight bytes the
            // earliest ones are shifted out.
            var middle = 0L
            for (b in decodedToNumber.indices) {
                val bb = decodedToNumber[b].toInt()
                middle = (middle shl 8) + (bb and 0xff)
            }

            // Without a project id or an anonymous id, no connection is made, even when a user id
            // exists.
            if (proj != null && anonId != null) {

                // With middle 258, anonymous id abc and no user id, the client id is
                // ANDROID_258_abc and the topic is IN_BOX/258/Aabc.
                val clientId = "ANDROID_${middle}_$anonId"
                val listenerTopic = "IN_BOX/$middle/$recipient"


                mqttClient = b8.d_2.a(
                    app,
                    x7.b_2(
                        logger = x7.a_2,
                        authenticator = ConnectOptionsModifierWith(brokerData),
                        eventHandler = mqttEventListener,
                        pingSender = pushStore,
                        mqttInterceptorList = emptyList(),
                        persistenceOptions = w7.c_2.a_2(100, false)
                    )
                )

                // A missing host becomes an empty string; port 8883 selects the ssl scheme and any
                // other port selects tcp.
                val theBroker = brokerData.host.takeIf { it != null } ?: ""
                val options = q8.c_2.a_2().t(listOf(q8.f_2(theBroker, brokerData.port, if (brokerData.port == 8883) "ssl" else "tcp")))
                    .c(clientId)
                    .A(brokerData.username)
                    .s(brokerData.password)
                    .b(false)
                    .r(q8.b_2(30))
                    .a()

                mqttClient.i(options)

                Sdk.getInstance()?.logger?.info("[PUSH_AMP] Worker subscribe  TOPIC: $listenerTopic with deviceId $clientId")
                // Subscribes at level TWO, then attaches the listener that shares displayed with
                // the pending-message step.
                mqttClient.c(listenerTopic to c7.d_2.TWO)
                mqttClient.b(listenerTopic, InboxMessageListener(displayed, this, app))

            }


        }
        catch (e: Exception){
            // Any exception in the pending-message, decoding or connect steps is logged and ends
            // the thread's work.
            Sdk.getInstance().logger.error("[PUSH_AMP] the whole things goes wrong" + e?.message)
        }

    }

    /**
     * Serves as the client's authenticator: it rebuilds the connect options with the password from
     * the shared BrokerData and ignores cleanStart.
     */
    private class ConnectOptionsModifierWith(val modifyWithSecret: BrokerData) : u7.a_2 {

        override fun a(connectOptions: q8.c_2, cleanStart: Boolean): q8.c_2 {
            return connectOptions.p().s(modifyWithSecret.password).a()
        }

    }

    /**
     * Returns false only when both stored hours are readable Ints and the current hour lies
     * strictly between them. For example, from 8 to 20, hours 9 through 19 give false and hours 8
     * and 20 give true; from 22 to 6 the range is empty, so every hour gives true. A missing or
     * non-Int value makes the cast throw, and the result stays true.
     */
    private fun isOutsideDnd(): Boolean {

        // need to check with dnd
        var dnd = true
        try {
            val dndFrom = Sdk.getInstance().storage.get("pushAmpDDFrom") as Int
            val dndTo = Sdk.getInstance().storage.get("pushAmpDDTo") as Int
            // messages are shown only after the hour dndFrom and before the hour dndTo
            val now = Calendar.getInstance()
            val hourOfDay = now.get(Calendar.HOUR_OF_DAY)
            Sdk.getInstance()?.logger?.debug("[PUSH_AMP] DnD from $dndFrom, DnDTo  $dndTo, hourOfDay $hourOfDay, DND APPLIED? ${hourOfDay !in dndFrom + 1 until dndTo}")

            dnd = hourOfDay !in dndFrom + 1 until dndTo


        } catch (e: Exception) {

        }
        return dnd
    }

    /**
     * Skips messages whose data has no id. The result is ORed into displayed, so the flag never
     * returns to false once a message is shown; parse or cast errors are logged and the message is
     * dropped.
     */
    internal class InboxMessageListener(var displayed: Ref.BooleanRef, private val worker: PushAmpWorker, private val context: Context) :
        d8.a_2 {
        override fun a(mqttMessage: e8.b_2) {

            try {
                val jsonMessage = String((mqttMessage.a() as c7.b_2.a_2).a(), Charsets.UTF_8)
                // Parse the string to a map
                val type = object : TypeToken<Map<String?, Any?>?>() {}.type
                val map = Gson().fromJson<Map<String?, Any?>>(jsonMessage, type)

                val messageData = map.get("data") as MutableMap<String, String>
                // Gson reads numbers in an untyped map as Double, which handleMessage relies on
                // when it casts this value.
                val messageExpire = map.get("time_to_live")

                Sdk.getInstance().logger.debug("[PUSH_AMP] received an inbox message with payload: $jsonMessage")

                if (messageData.get("id") == null) {
                    return
                }

                displayed.element = worker.handleMessage(
                    messageData,
                    messageExpire,
                    displayed.element,
                    context
                ) || displayed.element

                Sdk.getInstance().logger.verbose("[PUSH_AMP] displayed a message (" + displayed.element + ") with id: " + messageData.get("id"))

            } catch (e: Exception) {
                Sdk.getInstance().logger.error("[PUSH_AMP] parsing message failed: " + e.message)
            }
        }
    }

    /**
     * Shows the message, or stores it with an expiry date when a message was already
     * shown in this session or the do-not-disturb time applies.
     * Returns whether the message was shown.
     */
    fun handleMessage(messageData: Map<String, String>, messageExpire: Any?, displayed: Boolean, app: Context): Boolean {

        // A true displayed or a true isOutsideDnd result stores the message; the message is
        // displayed only when both are false.
        if (displayed || isOutsideDnd()) {
            // store for later
            val calendar = Calendar.getInstance()
            calendar.setTime(Date())

            try {
                // A time_to_live of 3600.0 makes the stored copy expire one hour from now; null or
                // a non-number falls back to 28 days.
                if (messageExpire == null) {
                    calendar.add(Calendar.DATE, 28)
                } else {
                    calendar.add(Calendar.SECOND, (messageExpire as Double).toInt())
                }
            } catch (ignore: Exception) {
                calendar.add(Calendar.DATE, 28)
            }

            var messagePushAmp: PushAmpMessage? = null
            // When the data has no id, messagePushAmp stays null and null is passed to
            // savePendingMessage.
            messageData.get("id")?.let {
                messagePushAmp = PushAmpMessage(
                    id = it,
                    withRid = false,
                    expire = calendar.getTime(),
                    data = messageData
                )
            }
            CoreUtils.savePendingMessage(messagePushAmp, app, false)

            // Storing reports false, so it never sets the shared displayed flag.
            return false
        } else {

            // display message
            var smallIcon = app.applicationInfo.icon

            // support small icon settings via application meta tag in the manifest
            try {
                // A manifest meta-data entry under SMALL_ICON_META_KEY overrides the app icon; if
                // there is no meta-data bundle or the lookup throws, the app icon is kept.
                val useApp: ApplicationInfo = app.packageManager.getApplicationInfo(
                    app.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle = useApp.metaData
                smallIcon = bundle.getInt(Constants.SMALL_ICON_META_KEY, app.applicationInfo.icon)
            } catch (ignore: Exception) {
            }

            val channelName = CoreUtils.getChannelId(app)

            // Uses the INT_TMP_MARKETING_AMPLIFIER channel when no channel id is found; the
            // helper's result becomes the return value that updates displayed.
            val success = NotificationHelper.displayMessage(app, messageData, channelName ?: "INT_TMP_MARKETING_AMPLIFIER", smallIcon, null)
            return success
        }
    }

}
