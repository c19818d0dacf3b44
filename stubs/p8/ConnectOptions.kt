/*
 * Stand-in for the MQTT client library's connect options (the library is not served): server
 * URIs, client id, user, password, clean session and keep-alive, with their builder. The
 * replacement client in u7 hands them to Eclipse Paho.
 */
package p8

/** A server URI: host, port and scheme ("ssl" or "tcp"). */
data class f_2(val host: String, val port: Int, val scheme: String)

/** Keep-alive interval in seconds. */
data class b_2(val seconds: Int)

/** Reconnect policy: first delay, most delay and the growth factor in seconds, most retries. */
class a_2(val firstDelay: Int, val maxDelay: Int, val factor: Int, val maxRetries: Int, val intervalProvider: Any)

class c_2 private constructor(
    val serverUris: List<f_2>,
    val clientId: String,
    val username: String?,
    val password: String?,
    val cleanSession: Boolean,
    val keepAlive: b_2,
) {
    /** A builder holding these options. */
    fun p(): a_2 = a_2().t(serverUris).c(clientId).A(username).s(password).b(cleanSession).r(keepAlive)

    class a_2 {
        private var serverUris: List<f_2> = emptyList()
        private var clientId = ""
        private var username: String? = null
        private var password: String? = null
        private var cleanSession = true
        private var keepAlive = b_2(60)

        fun t(serverUris: List<f_2>) = apply { this.serverUris = serverUris }
        fun c(clientId: String) = apply { this.clientId = clientId }
        fun A(username: String?) = apply { this.username = username }
        fun s(password: String?) = apply { this.password = password }
        fun b(cleanSession: Boolean) = apply { this.cleanSession = cleanSession }
        fun r(keepAlive: b_2) = apply { this.keepAlive = keepAlive }
        fun a() = c_2(serverUris, clientId, username, password, cleanSession, keepAlive)
    }
}
