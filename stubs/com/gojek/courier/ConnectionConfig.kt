/*
 * Stand-in for the MQTT client library's connection settings (the library is not served).
 */
package com.gojek.courier

/** Connect timeout and keep-alive for the replacement client. */
class ConnectionConfig(
    val retryConfig: RetryPolicy,
    val connectTimeoutSeconds: Int,
    val keepAliveSeconds: Int,
    val pingIntervalSeconds: Long,
    val backoffSeconds: Long,
)

/** Message buffering while offline. */
class PersistenceOptions(val maxBufferedMessages: Int, val persistent: Boolean)
