/*
 * Receiver for MQTT events; the default implementation ignores every event.
 */
package app.mqtt

interface MqttEventHandler {
    fun onMqttEvent(mqttEvent: MqttEvent) = Unit
}
