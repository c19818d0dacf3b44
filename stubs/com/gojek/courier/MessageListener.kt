/*
 * Stand-in for the MQTT client library's message listener (the library is not served).
 */
package com.gojek.courier

fun interface MessageListener {
    fun onMessageReceived(mqttMessage: MqttMessage)
}
