/*
 * Stand-in for the MQTT client library's message and connection state (the library is not served).
 */
package d8

import app.message.Message

/** A message received on a topic. */
class b_2(val topic: String, private val message: Message) {
    fun a(): Message = message
}

enum class a_2 { INITIALISED, CONNECTING, CONNECTED, DISCONNECTED }
