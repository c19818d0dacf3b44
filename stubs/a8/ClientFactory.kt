/*
 * Stand-in for the MQTT client library's client factory (the library is not served).
 */
package a8

import android.content.Context

object d_2 {
    fun a(context: Context, config: w7.a_2): u7.e_2 = u7.e_2(config)
}
