/*
 * Turns each ConnectionListener callback into the matching MqttEvent and hands it to the handler
 * at once, with the last constructor argument of every event set to true.
 * NonRetainingEventForwarder is the same except that it passes false.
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
internal class RetainingEventForwarder(
    private val eventHandler: MqttEventHandler
) : ConnectionListener {

    override fun onPing(time: Long, duration: Long) = eventHandler.onMqttEvent(
        Ping(time, duration, true)
    )

    /**
     * Only the code derived by codeOf is forwarded, and the exception object is dropped.
     */
    override fun onConnectionFailed(
        serverUri: String,
        time: Long,
        exception: Throwable,
        duration: Long
    ) = eventHandler.onMqttEvent(
        ConnectionFailure(serverUri, time, duration, codeOf(exception), true)
    )

    override fun onDisconnected(serverUri: String, time: Long) = eventHandler.onMqttEvent(
        Disconnect(serverUri, time, true)
    )

    override fun onConnected(serverUri: String, time: Long) = eventHandler.onMqttEvent(
        Connect(serverUri, time, true)
    )

    /**
     * Reconnect carries the duration argument, while Connect from onConnected has none.
     */
    override fun onReconnected(
        serverUri: String,
        time: Long,
        duration: Long
    ) = eventHandler.onMqttEvent(
        Reconnect(serverUri, time, duration, true)
    )
}
