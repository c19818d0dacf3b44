package inapp

import api.InAppTheme
import com.google.gson.Gson
import trigger.Trigger

/**
 * An in-app message as the broker sends it: its id, what triggers it, the texts the display shows
 * and, optionally, its own theme.
 */
data class InAppMessage(
    val id: String,
    val trigger: Trigger? = null,
    val title: String? = null,
    val message: String? = null,
    val actionLabel: String? = null,
    val theme: InAppTheme? = null,
) {
    companion object {
        private val gson = Gson()

        /** The message itself, or the message read from its stored (Gson tree) form. */
        @JvmStatic
        fun from(value: Any?): InAppMessage =
            value as? InAppMessage ?: gson.fromJson(gson.toJsonTree(value), InAppMessage::class.java)

        @JvmStatic
        fun cast(value: Any?): InAppMessage = value as InAppMessage
    }
}
