/*
 * Stand-in for the MQTT client library's connection settings (the library is not served).
 */
package v7

/** Connect timeout and keep-alive for the replacement client. */
class a_2(
    val retryConfig: p8.a_2,
    val connectTimeoutSeconds: Int,
    val keepAliveSeconds: Int,
    val pingIntervalSeconds: Long,
    val backoffSeconds: Long,
)

/** Message buffering while offline. */
class c_2 {
    class a_2(val maxBufferedMessages: Int, val persistent: Boolean)
}
