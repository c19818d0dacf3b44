/*
 * Replacement for the MQTT client library's client (the library is not served), handing the
 * work to Eclipse Paho: connects with the options after the authenticator has amended them,
 * reports connection events, keeps the topic subscriptions across reconnects and delivers each
 * message to the listeners of its topic.
 */
package u7

import app.message.Message
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class e_2(private val config: w7.a_2) {
    @Volatile
    private var state = d8.a_2.INITIALISED
    private var client: MqttAsyncClient? = null
    private val subscriptions = ConcurrentHashMap<String, b7.d_2>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<c8.a_2>>()

    /** The connection state. */
    fun h(): d8.a_2 = state

    /** Connects. */
    fun g(options: p8.c_2) {
        val amended = config.connectOptionsModifier.a(options, false)
        val uris = amended.serverUris.map { "${it.scheme}://${it.host}:${it.port}" }
        val paho = MqttAsyncClient(uris.first(), amended.clientId, MemoryPersistence())
        client = paho
        paho.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                subscriptions.forEach { (topic, qos) -> paho.subscribe(topic, qos.ordinal) }
                changeState(d8.a_2.CONNECTED, j8.c_2.b_2)
            }

            override fun connectionLost(cause: Throwable?) = changeState(d8.a_2.DISCONNECTED, j8.c_2.g_2(cause))

            override fun messageArrived(topic: String, message: MqttMessage) {
                val received = d8.b_2(topic, Message.Bytes(message.payload))
                listeners[topic]?.forEach { it.a(received) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        val connectOptions = MqttConnectOptions().apply {
            serverURIs = uris.toTypedArray()
            userName = amended.username
            password = amended.password?.toCharArray()
            isCleanSession = amended.cleanSession
            keepAliveInterval = amended.keepAlive.seconds
            isAutomaticReconnect = true
            config.connectionConfig?.let { connectionTimeout = it.connectTimeoutSeconds }
        }
        changeState(d8.a_2.CONNECTING, j8.c_2.a_2)
        paho.connect(connectOptions, null, object : IMqttActionListener {
            override fun onSuccess(token: IMqttToken?) {}

            override fun onFailure(token: IMqttToken?, exception: Throwable?) =
                changeState(d8.a_2.DISCONNECTED, j8.c_2.g_2(exception))
        })
    }

    /** Subscribes the topics at their QoS, now if connected and again after each reconnect. */
    fun a(vararg topics: Pair<String, b7.d_2>) {
        topics.forEach { (topic, qos) ->
            subscriptions[topic] = qos
            if (state == d8.a_2.CONNECTED) client?.subscribe(topic, qos.ordinal)
        }
    }

    /** Adds a listener for the messages of a topic. */
    fun i(topic: String, listener: c8.a_2) {
        listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
    }

    fun removeListener(topic: String, listener: c8.a_2) {
        listeners[topic]?.remove(listener)
    }

    fun unsubscribe(topic: String) {
        if (subscriptions.remove(topic) != null && state == d8.a_2.CONNECTED) client?.unsubscribe(topic)
    }

    private fun changeState(newState: d8.a_2, event: j8.c_2) {
        state = newState
        config.eventHandler.a(event)
    }
}
