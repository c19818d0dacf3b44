/*
 * Stand-in for the MQTT client library's authenticator (the library is not served): amends the
 * connect options before every connect.
 */
package com.gojek.courier

fun interface Authenticator {
    fun authenticate(connectOptions: ConnectOptions, refresh: Boolean): ConnectOptions
}
