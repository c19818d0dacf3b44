/*
 * Stand-in for the MQTT client library's client configuration (the library is not served).
 */
package com.gojek.courier

class ClientConfig(
    val connectOptionsModifier: Authenticator,
    val eventHandler: EventHandler,
    val dataCaptureModule: PingSettings? = null,
    val networkMonitors: List<Any> = emptyList(),
    val persistenceOptions: PersistenceOptions? = null,
    val connectionConfig: ConnectionConfig? = null,
)
