/*
 * Stand-in for the MQTT client library's QoS and service builder (the library is not served).
 * a_2(configuration).a(Service::class.java) makes a service whose methods take a topic and return
 * an RxJava 2 Observable of that topic's messages, converted by the first converter factory.
 */
package b7

import app.message.MessageConverter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

enum class d_2 { ZERO, ONE, TWO }

class a_2(private val configuration: a_3) {
    class a_3(
        val client: u7.e_2,
        val converterFactories: List<MessageConverter.Factory>,
        val adapterFactories: List<j7.b_2>,
    )

    @Suppress("UNCHECKED_CAST")
    fun <T> a(service: Class<T>): T =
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
            configuration.adapterFactories.first().a(configuration.client, topic) { converter.fromMessage(topic, it) }
        } as T
}
