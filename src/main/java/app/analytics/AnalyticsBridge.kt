/*
 * Turns MQTT client callbacks into MqttEvent values for analytics. createListener builds a
 * listener in which every callback packs its arguments into the matching MqttEvent subtype and
 * passes it straight to eventHandler.onMqttEvent, on whatever thread the client calls it from.
 * Throwables are converted with errorInfoOf before they leave the listener. Connection-lifecycle
 * events also carry networkHandler's state, read at callback time. The bridge holds no state of
 * its own, so every listener it creates reports to the same handler.
 */
package app.analytics

import app.mqtt.MqttEvent
import app.mqtt.MqttEventHandler

import client.MqttClientListener

import connection.ConnectReason

import errors.errorInfoOf

import network.NetworkHandler

import qos.QosLevel

/**
 * networkHandler is consulted only by connection callbacks, never by the publish, delivery or
 * subscribe ones.
 */
class AnalyticsBridge(
    private val eventHandler: MqttEventHandler,
    private val networkHandler: NetworkHandler,
) {
    /**
     * Each call returns a new anonymous listener; none is cached here.
     */
    fun createListener(): MqttClientListener =
        object : MqttClientListener {
            // The listener receives duration first, but DeliveryFailed takes it after payloadSize.
            // Both are Long, so swapped positions would still compile and silently mix up the
            // values. A null error goes to errorInfoOf unchanged.
            override fun onDeliveryFailed(
                duration: Long,
                messageId: Int,
                topic: String?,
                payloadSize: Long,
                error: Throwable?
            ) {
                eventHandler.onMqttEvent(
                    MqttEvent.DeliveryFailed(messageId, topic, payloadSize, duration, errorInfoOf(error))
                )
            }

            override fun onDeliveryCompleted(messageId: Int, topic: String?, payloadSize: Long, duration: Long) {
                eventHandler.onMqttEvent(MqttEvent.DeliveryCompleted(messageId, topic, payloadSize, duration))
            }

            override fun onClientCreated() {
                eventHandler.onMqttEvent(MqttEvent.ClientCreated())
            }

            override fun onPublishSucceeded(messageId: Int, topic: String?, payloadSize: Long, duration: Long) {
                eventHandler.onMqttEvent(MqttEvent.PublishSucceeded(messageId, topic, payloadSize, duration))
            }

            override fun onStatusChanged(status: Int) {
                eventHandler.onMqttEvent(MqttEvent.StatusChanged(status))
            }

            // As in onDeliveryFailed, duration arrives first and is moved to the last place in the
            // event.
            override fun onDeliveryAcknowledged(duration: Long, messageId: Int, topic: String?, payloadSize: Long) {
                eventHandler.onMqttEvent(MqttEvent.DeliveryAcknowledged(messageId, topic, payloadSize, duration))
            }

            override fun onClientClosed() {
                eventHandler.onMqttEvent(MqttEvent.ClientClosed())
            }

            // Here the error info comes before duration in the event, the reverse of
            // DeliveryFailed's layout, so each failure event must be built in its own order.
            override fun onPublishFailed(
                messageId: Int,
                topic: String?,
                payloadSize: Long,
                error: Throwable?,
                duration: Long
            ) {
                eventHandler.onMqttEvent(
                    MqttEvent.PublishFailed(messageId, topic, payloadSize, errorInfoOf(error), duration)
                )
            }

            override fun onDeliveryStarted(messageId: Int, topic: String?, payloadSize: Long) {
                eventHandler.onMqttEvent(MqttEvent.DeliveryStarted(messageId, topic, payloadSize))
            }

            override fun onPublishStarted(messageId: Int, topic: String?, payloadSize: Long) {
                eventHandler.onMqttEvent(MqttEvent.PublishStarted(messageId, topic, payloadSize))
            }

            override fun onSubscribeStarted(topics: Map<String, QosLevel>) {
                eventHandler.onMqttEvent(MqttEvent.SubscribeStarted(topics))
            }

            override fun onUnsubscribeSucceeded(topics: Set<String>, duration: Long) {
                eventHandler.onMqttEvent(MqttEvent.UnsubscribeSucceeded(topics, duration))
            }

            // currentState() is read when this callback runs, so the event records the network
            // state at the moment of connection.
            override fun onConnected(reason: ConnectReason?, duration: Long) {
                eventHandler.onMqttEvent(MqttEvent.Connected(networkHandler.currentState(), reason, duration))
            }

            // Unlike the delivery and publish failures, the throwable here is non-null, and the
            // network state is captured alongside the error.
            override fun onConnectFailed(throwable: Throwable, reason: ConnectReason?, duration: Long) {
                eventHandler.onMqttEvent(
                    MqttEvent.ConnectFailed(
                        errorInfoOf(throwable),
                        networkHandler.currentState(),
                        reason,
                        duration
                    )
                )
            }

            // ConnectionLost and ConnectionSuspended carry no network state, unlike Connected,
            // ConnectFailed, ConnectAttemptFailed, ConnectStarted and Disconnected.
            override fun onConnectionLost() {
                eventHandler.onMqttEvent(MqttEvent.ConnectionLost())
            }

            // Here reason is a plain String, not the ConnectReason that the connect callbacks
            // receive.
            override fun onDisconnected(reason: String) {
                eventHandler.onMqttEvent(MqttEvent.Disconnected(reason, networkHandler.currentState()))
            }

            override fun onUnsubscribeStarted(topics: Set<String>) {
                eventHandler.onMqttEvent(MqttEvent.UnsubscribeStarted(topics))
            }

            // attempt is passed through untouched, so its numbering is whatever the client
            // reports.
            override fun onConnectAttemptFailed(
                throwable: Throwable,
                reason: ConnectReason?,
                attempt: Int,
                duration: Long
            ) {
                eventHandler.onMqttEvent(
                    MqttEvent.ConnectAttemptFailed(
                        errorInfoOf(throwable),
                        networkHandler.currentState(),
                        reason,
                        attempt,
                        duration
                    )
                )
            }

            override fun onConnectionSuspended() {
                eventHandler.onMqttEvent(MqttEvent.ConnectionSuspended())
            }

            // Subscribe events carry a topic-to-QosLevel map, while unsubscribe events carry only
            // a set of topic names.
            override fun onSubscribeFailed(topics: Map<String, QosLevel>, throwable: Throwable, duration: Long) {
                eventHandler.onMqttEvent(MqttEvent.SubscribeFailed(topics, errorInfoOf(throwable), duration))
            }

            // The network state is sampled before the outcome of the attempt is known.
            override fun onConnectStarted(isReconnect: Boolean, reason: ConnectReason?) {
                eventHandler.onMqttEvent(
                    MqttEvent.ConnectStarted(isReconnect, networkHandler.currentState(), reason)
                )
            }

            override fun onUnsubscribeFailed(topics: Set<String>, throwable: Throwable, duration: Long) {
                eventHandler.onMqttEvent(MqttEvent.UnsubscribeFailed(topics, errorInfoOf(throwable), duration))
            }

            override fun onSubscribeSucceeded(topics: Map<String, QosLevel>, duration: Long) {
                eventHandler.onMqttEvent(MqttEvent.SubscribeSucceeded(topics, duration))
            }
        }
}
