/*
 * Replacement for the MQTT client library's client (the library is not served), handing the
 * work to Eclipse Paho: connects with the options after the authenticator has amended them,
 * reports connection events, keeps the topic subscriptions across reconnects and delivers each
 * message to the listeners of its topic. Clients of one process that connect to the same server
 * under the same client id share one broker connection (a broker keeps one connection per id):
 * the first opens it, later ones join it, and each client's topics, listeners, state and events
 * follow it. A topic is subscribed on it once, however many of its clients hold it.
 */
package com.gojek.courier

import app.message.Message
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MqttClient(private val config: ClientConfig) {
    private var connection: Connection? = null
    private val subscriptions = ConcurrentHashMap<String, QoS>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<MessageListener>>()

    fun getCurrentState(): ConnectionState = connection?.state ?: ConnectionState.INITIALISED

    /** Connects, or joins this process's connection to the same server under the same client id. */
    fun connect(options: ConnectOptions) {
        val amended = config.connectOptionsModifier.authenticate(options, false)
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
            if (shared.state == ConnectionState.CONNECTED) {
                subscribeAll()
                config.eventHandler.onEvent(MqttEvent.Connected)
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
        shared.changeState(ConnectionState.CONNECTING, MqttEvent.ConnectAttempt)
        shared.paho.connect(connectOptions, null, object : IMqttActionListener {
            override fun onSuccess(token: IMqttToken?) {}

            override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                // a later client opens a new connection instead of joining this failed one
                synchronized(connections) { connections.remove(key, shared) }
                shared.changeState(ConnectionState.DISCONNECTED, MqttEvent.ConnectionFailure(exception))
            }
        })
    }

    /**
     * Subscribes the topics at their QoS, now if connected and again after each reconnect. A topic
     * another client of the connection holds is subscribed there already: subscribing it again
     * would have the broker resend its retained message to every client's listeners.
     */
    fun subscribe(vararg topics: Pair<String, QoS>) {
        topics.forEach { (topic, qos) ->
            val held = connection?.clients?.any { it !== this && it.subscriptions.containsKey(topic) } == true
            subscriptions[topic] = qos
            if (!held && getCurrentState() == ConnectionState.CONNECTED) connection?.paho?.subscribe(topic, qos.ordinal)
        }
    }

    /** Adds a listener for the messages of a topic. */
    fun addMessageListener(topic: String, listener: MessageListener) {
        listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
    }

    fun removeMessageListener(topic: String, listener: MessageListener) {
        listeners[topic]?.remove(listener)
    }

    /** Drops this client's subscription; the broker's goes once no client of the connection holds the topic. */
    fun unsubscribe(topic: String) {
        val shared = connection ?: return
        if (subscriptions.remove(topic) != null && shared.state == ConnectionState.CONNECTED &&
            shared.clients.none { it.subscriptions.containsKey(topic) }
        ) shared.paho.unsubscribe(topic)
    }

    private fun subscribeAll() {
        subscriptions.forEach { (topic, qos) -> connection?.paho?.subscribe(topic, qos.ordinal) }
    }

    /** One broker connection and the clients that share it. */
    private class Connection(val paho: MqttAsyncClient) : MqttCallbackExtended {
        @Volatile
        var state = ConnectionState.INITIALISED
        val clients = CopyOnWriteArrayList<MqttClient>()

        init {
            paho.setCallback(this)
        }

        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            // each topic once, however many clients hold it
            clients.flatMap { it.subscriptions.entries }.associate { it.toPair() }
                .forEach { (topic, qos) -> paho.subscribe(topic, qos.ordinal) }
            changeState(ConnectionState.CONNECTED, MqttEvent.Connected)
        }

        override fun connectionLost(cause: Throwable?) = changeState(ConnectionState.DISCONNECTED, MqttEvent.ConnectionFailure(cause))

        override fun messageArrived(topic: String, message: PahoMessage) {
            val received = MqttMessage(topic, Message.Bytes(message.payload))
            clients.forEach { client -> client.listeners[topic]?.forEach { it.onMessageReceived(received) } }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}

        fun changeState(newState: ConnectionState, event: MqttEvent) {
            state = newState
            clients.forEach { it.config.eventHandler.onEvent(event) }
        }
    }

    private companion object {
        val connections = HashMap<String, Connection>()
    }
}
