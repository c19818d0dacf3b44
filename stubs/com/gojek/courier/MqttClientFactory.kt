/*
 * Stand-in for the MQTT client library's client factory (the library is not served).
 */
package com.gojek.courier

import android.content.Context

object MqttClientFactory {
    fun create(context: Context, config: ClientConfig): MqttClient = MqttClient(config)
}
