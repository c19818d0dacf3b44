package observable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A value that can be read now and collected as it changes.
 */
class ObservableValue<T> internal constructor(private val state: StateFlow<T>) : Flow<T> by state {
    constructor(value: T) : this(MutableStateFlow(value))

    val value: T
        get() = state.value
}

object ObservableValues {
    fun <T> from(state: StateFlow<T>, scope: CoroutineScope): ObservableValue<T> = ObservableValue(state)
}
