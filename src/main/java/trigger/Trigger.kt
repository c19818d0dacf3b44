package trigger

/**
 * What shows an in-app message: an event name, or a screen name with the seconds spent on it.
 */
open class Trigger(val event: String? = null, val screen: String? = null, val seconds: Double = 0.0)
