/*
 * Stand-in for the MQTT client library's client configuration (the library is not served).
 */
package w7

class a_2(
    val connectOptionsModifier: t7.a_2,
    val eventHandler: j8.b_2,
    val dataCaptureModule: k9.f_2? = null,
    val networkMonitors: List<Any> = emptyList(),
    val httpClient: v7.c_2.a_2? = null,
    val connectionConfig: v7.a_2? = null,
)
