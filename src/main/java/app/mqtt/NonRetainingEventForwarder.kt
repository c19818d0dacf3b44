/*
 * Turns each ConnectionListener callback into the matching MqttEvent and hands it to the handler
 * at once, with the last constructor argument of every event set to false. RetainingEventForwarder
 * is the same except that it passes true.
 */
package app.mqtt

import app.connection.ConnectionListener
import app.errors.Errors.codeOf
import app.mqtt.MqttEvent.Connect
import app.mqtt.MqttEvent.ConnectionFailure
import app.mqtt.MqttEvent.Disconnect
import app.mqtt.MqttEvent.Ping
import app.mqtt.MqttEvent.Reconnect

/**
 * Forwards [ConnectionListener] events to the [MqttEventHandler].
 *
 * @property eventHandler handler to receive events.
 */
internal class NonRetainingEventForwarder(
    private val eventHandler: MqttEventHandler
) : ConnectionListener {

    /**
     * Ping is the only event built without a server URI.
     */
    override fun onPing(time: Long, duration: Long) = eventHandler.onMqttEvent(
        Ping(time, duration, false)
    )

    /**
     * The throwable is reduced to a code by codeOf, and the exception object itself is not
     * forwarded.
     */
    override fun onConnectionFailed(
        serverUri: String,
        time: Long,
        exception: Throwable,
        duration: Long
    ) = eventHandler.onMqttEvent(
        ConnectionFailure(serverUri, time, duration, codeOf(exception), false)
    )

    override fun onDisconnected(serverUri: String, time: Long) = eventHandler.onMqttEvent(
        Disconnect(serverUri, time, false)
    )

    override fun onConnected(serverUri: String, time: Long) = eventHandler.onMqttEvent(
        Connect(serverUri, time, false)
    )

    override fun onReconnected(
        serverUri: String,
        time: Long,
        duration: Long
    ) = eventHandler.onMqttEvent(
        Reconnect(serverUri, time, duration, false)
    )
}
