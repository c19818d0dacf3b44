/*
 * Handler that keeps the interface's default, so every event is dropped.
 */
package app.mqtt

class NoOpMqttEventHandler : MqttEventHandler
