/*
 * Stand-in for the MQTT client library's message and connection state (the library is not served).
 */
package com.gojek.courier

import app.message.Message

/** A message received on a topic. */
class MqttMessage(val topic: String, val message: Message)

enum class ConnectionState { INITIALISED, CONNECTING, CONNECTED, DISCONNECTED }
