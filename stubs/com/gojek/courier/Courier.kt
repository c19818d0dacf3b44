/*
 * Stand-in for the MQTT client library's QoS and service builder (the library is not served).
 * Courier(configuration).create(Service::class.java) makes a service whose methods take a topic and return
 * an RxJava 2 Observable of that topic's messages, converted by the first converter factory.
 */
package com.gojek.courier

import app.message.MessageConverter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

enum class QoS { ZERO, ONE, TWO }

class Courier(private val configuration: Configuration) {
    class Configuration(
        val client: MqttClient,
        val converterFactories: List<MessageConverter.Factory>,
        val adapterFactories: List<RxStreamAdapter>,
    )

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T =
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                return@newProxyInstance when (method.name) {
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "Service(${service.name})"
                }
            }
            val topic = args[0] as String
            val itemType = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
            val converter = configuration.converterFactories.firstNotNullOf {
                it.converterFor(itemType, method.annotations)
            }
            configuration.adapterFactories.first().adapt(configuration.client, topic) { converter.fromMessage(topic, it) }
        } as T
}
