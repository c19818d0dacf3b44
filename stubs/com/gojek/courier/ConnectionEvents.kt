/*
 * Stand-in for the MQTT client library's connection events and their handler (the library is
 * not served).
 */
package com.gojek.courier

fun interface EventHandler {
    fun onEvent(mqttEvent: MqttEvent)
}

sealed class MqttEvent {
    object ConnectAttempt : MqttEvent() {
        override fun toString() = "ConnectAttempt"
    }

    object Connected : MqttEvent() {
        override fun toString() = "Connected"
    }

    /** The connection failed or was lost. */
    class ConnectionFailure(val cause: Throwable?) : MqttEvent() {
        override fun toString() = "ConnectionFailure($cause)"
    }
}
