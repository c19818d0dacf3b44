package mqtt

import android.util.Base64

object IdParser {
    /**
     * Reads a Base64 account id as a big-endian number; null when it is not Base64.
     */
    fun parseId(base64Id: String): Long? = try {
        Base64.decode(base64Id, Base64.DEFAULT).fold(0L) { id, byte -> (id shl 8) + (byte.toInt() and 0xFF) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
