package selrevia.internal

// Applies the current password from the MQTT config to the connect options.
internal class ConnectOptionsModifier : t7.a_2 {
    /**
     * Throws if connect has not yet set mqttConfig.
     */
    override fun a(connectOptions: p8.c_2, refresh: Boolean): p8.c_2 {
        return connectOptions
            .p()
            .s(MqttController.mqttConfig.value.password)
            .a()
    }
}
