/*
 * Holds a broker host, a user name and a password as one value.
 */
package mqtt

data class MqttConfig(val host: String, val userName: String, val password: String)
