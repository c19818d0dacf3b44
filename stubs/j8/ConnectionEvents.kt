/*
 * Stand-in for the MQTT client library's connection events and their handler (the library is
 * not served).
 */
package j8

fun interface b_2 {
    fun a(mqttEvent: c_2)
}

sealed class c_2 {
    object a_2 : c_2() {
        override fun toString() = "ConnectAttempt"
    }

    object b_2 : c_2() {
        override fun toString() = "Connected"
    }

    /** The connection failed or was lost. */
    class g_2(private val cause: Throwable?) : c_2() {
        fun c(): Throwable? = cause
        override fun toString() = "ConnectionFailure($cause)"
    }
}
