package inapp

/**
 * Matches messages with screen triggers against a resumed screen.
 */
class MessageProcessor {
    /** The message when its trigger names [screenName] and [timeSpentMillis] reached its seconds. */
    fun process(message: InAppMessage, screenName: String, timeSpentMillis: Double): InAppMessage? =
        message.takeIf { message.trigger?.screen == screenName && timeSpentMillis >= message.trigger.seconds * 1000 }
}
