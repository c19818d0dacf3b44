/*
 * Round-trips a data class through the Gson converter: JSON bytes become a Reading, and converting
 * it back yields the same JSON text.
 */
package app.gson

import app.message.Message
import app.message.MessageConverter
import org.junit.Assert.assertEquals
import org.junit.Test

class GsonConverterFactoryTest {
    data class Reading(val sensor: String, val value: Double)

    @Test
    fun jsonBytesToObjectAndBack() {
        @Suppress("UNCHECKED_CAST")
        val converter = GsonConverterFactory().converterFor(Reading::class.java, emptyArray()) as MessageConverter<Reading>
        val reading = converter.fromMessage("t", Message.Bytes("""{"sensor":"temp","value":21.5}""".toByteArray()))
        assertEquals(Reading("temp", 21.5), reading)

        val bytes = (converter.toMessage("t", reading) as Message.Bytes).bytes
        /**
         * The text must match exactly, so field order and the 21.5 number format count too.
         */
        assertEquals("""{"sensor":"temp","value":21.5}""", bytes.toString(Charsets.UTF_8))
    }
}
