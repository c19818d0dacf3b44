/*
 * Replacement for the MQTT client library's client (the library is not served), handing the
 * work to Eclipse Paho: connects with the options after the authenticator has amended them,
 * reports connection events, keeps the topic subscriptions across reconnects and delivers each
 * message to the listeners of its topic. Clients of one process that connect to the same server
 * under the same client id share one broker connection (a broker keeps one connection per id):
 * the first opens it, later ones join it, and each client's topics, listeners, state and events
 * follow it. A topic is subscribed on it once, however many of its clients hold it.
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
    private var connection: Connection? = null
    private val subscriptions = ConcurrentHashMap<String, b7.d_2>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<c8.a_2>>()

    /** The connection state. */
    fun h(): d8.a_2 = connection?.state ?: d8.a_2.INITIALISED

    /** Connects, or joins this process's connection to the same server under the same client id. */
    fun g(options: p8.c_2) {
        val amended = config.connectOptionsModifier.a(options, false)
        val uris = amended.serverUris.map { "${it.scheme}://${it.host}:${it.port}" }
        val key = uris.first() + " " + amended.clientId
        var opened = false
        val shared = synchronized(connections) {
            connections.getOrPut(key) {
                opened = true
                Connection(MqttAsyncClient(uris.first(), amended.clientId, MemoryPersistence()))
            }
        }
        connection = shared
        shared.clients.add(this)
        if (!opened) {
            if (shared.state == d8.a_2.CONNECTED) {
                subscribeAll()
                config.eventHandler.a(j8.c_2.b_2)
            }
            return
        }
        val connectOptions = MqttConnectOptions().apply {
            serverURIs = uris.toTypedArray()
            userName = amended.username
            password = amended.password?.toCharArray()
            isCleanSession = amended.cleanSession
            keepAliveInterval = amended.keepAlive.seconds
            isAutomaticReconnect = true
            config.connectionConfig?.let { connectionTimeout = it.connectTimeoutSeconds }
        }
        shared.changeState(d8.a_2.CONNECTING, j8.c_2.a_2)
        shared.paho.connect(connectOptions, null, object : IMqttActionListener {
            override fun onSuccess(token: IMqttToken?) {}

            override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                // a later client opens a new connection instead of joining this failed one
                synchronized(connections) { connections.remove(key, shared) }
                shared.changeState(d8.a_2.DISCONNECTED, j8.c_2.g_2(exception))
            }
        })
    }

    /**
     * Subscribes the topics at their QoS, now if connected and again after each reconnect. A topic
     * another client of the connection holds is subscribed there already: subscribing it again
     * would have the broker resend its retained message to every client's listeners.
     */
    fun a(vararg topics: Pair<String, b7.d_2>) {
        topics.forEach { (topic, qos) ->
            val held = connection?.clients?.any { it !== this && it.subscriptions.containsKey(topic) } == true
            subscriptions[topic] = qos
            if (!held && h() == d8.a_2.CONNECTED) connection?.paho?.subscribe(topic, qos.ordinal)
        }
    }

    /** Adds a listener for the messages of a topic. */
    fun i(topic: String, listener: c8.a_2) {
        listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
    }

    fun removeListener(topic: String, listener: c8.a_2) {
        listeners[topic]?.remove(listener)
    }

    /** Drops this client's subscription; the broker's goes once no client of the connection holds the topic. */
    fun unsubscribe(topic: String) {
        val shared = connection ?: return
        if (subscriptions.remove(topic) != null && shared.state == d8.a_2.CONNECTED &&
            shared.clients.none { it.subscriptions.containsKey(topic) }
        ) shared.paho.unsubscribe(topic)
    }

    private fun subscribeAll() {
        subscriptions.forEach { (topic, qos) -> connection?.paho?.subscribe(topic, qos.ordinal) }
    }

    /** One broker connection and the clients that share it. */
    private class Connection(val paho: MqttAsyncClient) : MqttCallbackExtended {
        @Volatile
        var state = d8.a_2.INITIALISED
        val clients = CopyOnWriteArrayList<e_2>()

        init {
            paho.setCallback(this)
        }

        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            // each topic once, however many clients hold it
            clients.flatMap { it.subscriptions.entries }.associate { it.toPair() }
                .forEach { (topic, qos) -> paho.subscribe(topic, qos.ordinal) }
            changeState(d8.a_2.CONNECTED, j8.c_2.b_2)
        }

        override fun connectionLost(cause: Throwable?) = changeState(d8.a_2.DISCONNECTED, j8.c_2.g_2(cause))

        override fun messageArrived(topic: String, message: MqttMessage) {
            val received = d8.b_2(topic, Message.Bytes(message.payload))
            clients.forEach { client -> client.listeners[topic]?.forEach { it.a(received) } }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}

        fun changeState(newState: d8.a_2, event: j8.c_2) {
            state = newState
            clients.forEach { it.config.eventHandler.a(event) }
        }
    }

    private companion object {
        val connections = HashMap<String, Connection>()
    }
}
