package trigger

import selrevia.internal.UserDetails

/**
 * A recorded event, matched against the event triggers of the messages.
 */
class EventTrigger(val key: String, val map: Map<*, *>, val userDetails: UserDetails<*>?) : Trigger(event = key)
