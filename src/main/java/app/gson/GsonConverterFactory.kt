package app.gson

import app.message.MessageConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Gson implementation of [MessageConverter.Factory] to create [GsonMessageConverter] instances.
 *
 * @param gson [Gson] instance to use for serialization/deserialization. If not provided, a default
 *             one is used. Application should consider providing a pre-configured instance.
 */
class GsonConverterFactory(
    private val gson: Gson = DEFAULT_GSON
) : MessageConverter.Factory {

    companion object {
        @Deprecated("preinitialized DEFAULT_GSON no longer necessary")
        private val DEFAULT_GSON = Gson()  // Only used if Gson instance isn't provided
    }

    /**
     * Never returns null despite the nullable type. Gson builds an adapter for any type,
     * reflectively if none is registered.
     */
    override fun converterFor(type: Type, annotations: Array<Annotation>): MessageConverter<*>? {
        // Gson caches adapters per type token, so repeated lookups reuse one adapter.
        val typeAdapter = gson.getAdapter(TypeToken.get(type))
        return GsonMessageConverter(gson, typeAdapter)
    }
}
