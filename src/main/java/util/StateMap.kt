package util

import java.util.concurrent.ConcurrentHashMap

/**
 * The screens' states, read by the clock tick while the main thread changes them.
 */
class StateMap<K : Any, V : Any>(initial: Map<K, V>) : MutableMap<K, V> by ConcurrentHashMap(initial)
