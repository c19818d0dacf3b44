/*
 * Stand-in for the MQTT client library's connect options (the library is not served): server
 * URIs, client id, user, password, clean session and keep-alive, with their builder. The
 * replacement MqttClient hands them to Eclipse Paho.
 */
package com.gojek.courier

/** A server URI: host, port and scheme ("ssl" or "tcp"). */
data class ServerUri(val host: String, val port: Int, val scheme: String)

/** Keep-alive interval in seconds. */
data class KeepAlive(val seconds: Int)

/** Reconnect policy: first delay, most delay and the growth factor in seconds, most retries. */
class RetryPolicy(val firstDelay: Int, val maxDelay: Int, val factor: Int, val maxRetries: Int, val intervalProvider: Any)

class ConnectOptions private constructor(
    val serverUris: List<ServerUri>,
    val clientId: String,
    val username: String?,
    val password: String?,
    val cleanSession: Boolean,
    val keepAlive: KeepAlive,
) {
    /** A builder holding these options. */
    fun newBuilder(): Builder =
        Builder().serverUris(serverUris).clientId(clientId).userName(username).password(password)
            .cleanSession(cleanSession).keepAlive(keepAlive)

    class Builder {
        private var serverUris: List<ServerUri> = emptyList()
        private var clientId = ""
        private var username: String? = null
        private var password: String? = null
        private var cleanSession = true
        private var keepAlive = KeepAlive(60)

        fun serverUris(serverUris: List<ServerUri>) = apply { this.serverUris = serverUris }
        fun clientId(clientId: String) = apply { this.clientId = clientId }
        fun userName(username: String?) = apply { this.username = username }
        fun password(password: String?) = apply { this.password = password }
        fun cleanSession(cleanSession: Boolean) = apply { this.cleanSession = cleanSession }
        fun keepAlive(keepAlive: KeepAlive) = apply { this.keepAlive = keepAlive }
        fun build() = ConnectOptions(serverUris, clientId, username, password, cleanSession, keepAlive)
    }
}
