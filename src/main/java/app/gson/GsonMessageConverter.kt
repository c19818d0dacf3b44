/*
 * Turns values into byte-payload messages and back by running a Gson type adapter over UTF-8 JSON;
 * the topic argument is ignored.
 */
package app.gson

import app.message.Message
import app.message.MessageConverter
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import okio.Buffer
import java.io.OutputStreamWriter
import java.io.StringReader
import java.nio.charset.StandardCharsets

/**
 * Gson implementation of [MessageConverter] to serialize/deserialize to-from the [Message.Bytes]
 * message format.
 */
internal class GsonMessageConverter<T>(
    private val gson: Gson,
    private val typeAdapter: TypeAdapter<T>
) : MessageConverter<T> {

    override fun fromMessage(topic: String, message: Message): T {
        // Only byte messages are handled, and their bytes are decoded as UTF-8 text before
        // parsing.
        val reader = when (message) {
            is Message.Bytes -> gson.newJsonReader(StringReader(message.bytes.toString(Charsets.UTF_8)))
        }
        // A JSON null read by the adapter makes the !! throw.
        return typeAdapter.read(reader)!!
    }

    override fun toMessage(topic: String, value: T): Message {
        val buffer = Buffer()

        // Closing the writer flushes the JSON into the buffer before the buffer is read back.
        gson.newJsonWriter(OutputStreamWriter(buffer.outputStream(), StandardCharsets.UTF_8)).run {
            typeAdapter.write(this, value)
            close()
        }

        return Message.Bytes(buffer.readByteString().utf8().toByteArray(Charsets.UTF_8))
    }
}
