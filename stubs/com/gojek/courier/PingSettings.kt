/*
 * Stand-in for the MQTT client library's ping and retry-interval helpers (the library is not
 * served). Paho keeps the connection alive itself, so these only carry their settings.
 */
package com.gojek.courier

import android.content.Context

class PingSettings(val intervalMillis: Long = 60_000L)

object PingModules {
    fun retryIntervalProvider(context: Context, settings: PingSettings): PingSettings = settings

    /** The ping module. */
    fun dataCaptureModule(context: Context, settings: PingSettings): PingSettings = settings
}
