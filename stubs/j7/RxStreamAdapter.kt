/*
 * Stand-in for the MQTT client library's RxJava 2 stream adapter (the library is not served):
 * subscribes a topic while the Observable is subscribed and emits each converted message.
 */
package j7

import app.message.Message
import io.reactivex.Observable

class b_2 {
    fun a(client: u7.e_2, topic: String, convert: (Message) -> Any?): Observable<Any> =
        Observable.create { emitter ->
            val listener = c8.a_2 { mqttMessage ->
                try {
                    convert(mqttMessage.a())?.let(emitter::onNext)
                } catch (e: Exception) {
                    // a payload the converter can't read is dropped; the stream goes on
                    e.printStackTrace()
                }
            }
            client.i(topic, listener)
            client.a(topic to b7.d_2.ONE)
            emitter.setCancellable {
                client.removeListener(topic, listener)
                client.unsubscribe(topic)
            }
        }
}
