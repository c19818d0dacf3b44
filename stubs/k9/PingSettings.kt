/*
 * Stand-in for the MQTT client library's ping and retry-interval helpers (the library is not
 * served). Paho keeps the connection alive itself, so these only carry their settings.
 */
package k9

import android.content.Context

class f_2(val intervalMillis: Long = 60_000L)

object g_2 {
    /** The retry interval provider. */
    fun a(context: Context, settings: f_2): f_2 = settings

    /** The data capture (ping) module. */
    fun b(context: Context, settings: f_2): f_2 = settings
}
