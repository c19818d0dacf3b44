/*
 * Stand-in for the MQTT client library's RxJava 2 stream adapter (the library is not served):
 * subscribes a topic while the Observable is subscribed and emits each converted message.
 */
package com.gojek.courier

import app.message.Message
import io.reactivex.Observable

class RxStreamAdapter {
    fun adapt(client: MqttClient, topic: String, convert: (Message) -> Any?): Observable<Any> =
        Observable.create { emitter ->
            val listener = MessageListener { mqttMessage ->
                try {
                    convert(mqttMessage.message)?.let(emitter::onNext)
                } catch (e: Exception) {
                    // a payload the converter can't read is dropped; the stream goes on
                    e.printStackTrace()
                }
            }
            client.addMessageListener(topic, listener)
            client.subscribe(topic to QoS.ONE)
            emitter.setCancellable {
                client.removeMessageListener(topic, listener)
                client.unsubscribe(topic)
            }
        }
}
