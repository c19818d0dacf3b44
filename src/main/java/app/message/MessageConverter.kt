package app.message

import java.lang.reflect.Type

/**
 * Turns MQTT payloads into values of one type and back.
 */
interface MessageConverter<T> {
    fun fromMessage(topic: String, message: Message): T

    fun toMessage(topic: String, value: T): Message

    interface Factory {
        fun converterFor(type: Type, annotations: Array<Annotation>): MessageConverter<*>?
    }
}
