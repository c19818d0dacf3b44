/*
 * Stand-in for the MQTT client library's message listener (the library is not served).
 */
package c8

fun interface a_2 {
    fun a(mqttMessage: d8.b_2)
}
