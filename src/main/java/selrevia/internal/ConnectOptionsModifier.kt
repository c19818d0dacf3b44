package selrevia.internal

import com.gojek.courier.Authenticator
import com.gojek.courier.ConnectOptions

// Applies the current password from the MQTT config to the connect options.
internal class ConnectOptionsModifier : Authenticator {
    /**
     * Throws if connect has not yet set mqttConfig.
     */
    override fun authenticate(connectOptions: ConnectOptions, refresh: Boolean): ConnectOptions {
        return connectOptions
            .newBuilder()
            .password(MqttController.mqttConfig.value.password)
            .build()
    }
}
