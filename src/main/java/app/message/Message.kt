package app.message

/**
 * An MQTT payload.
 */
sealed class Message {
    class Bytes(val bytes: ByteArray) : Message()
}
