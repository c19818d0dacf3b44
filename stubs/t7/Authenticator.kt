/*
 * Stand-in for the MQTT client library's authenticator (the library is not served): amends the
 * connect options before every connect.
 */
package t7

fun interface a_2 {
    fun a(connectOptions: p8.c_2, refresh: Boolean): p8.c_2
}
