package selrevia.internal

import app.message.Message
import com.gojek.courier.MessageListener
import com.gojek.courier.MqttMessage
import org.json.JSONObject

class DynamicConfigListener() : MessageListener {

    /**
     * Defines the callback that will be executed for the messages received from a topic.
     *
     * @param mqttMessage Mqtt message received from the topic.
     */
    override fun onMessageReceived(mqttMessage: MqttMessage) {
        try {
            // The cast assumes a byte-carrying message. Any cast, decoding or JSON failure is
            // caught below and the message is dropped with only a debug log.
            val valueJson = (mqttMessage.message as Message.Bytes).bytes.toString(charset = Charsets.UTF_8)
            val dynamicConfigJson = JSONObject(valueJson)
            SelreVia.getInstance().logger.debug("<PUBSUB_CONTROLLER> dynamic config received ${dynamicConfigJson}")
            SelreVia.getInstance().dynamicConfig.applyDynamicConfig(dynamicConfigJson, false)

        }
        catch (e: Exception) {
            SelreVia.getInstance().logger.debug("<PUBSUB_CONTROLLER> dynamic config failed to parse ... ")
        }
    }
}
