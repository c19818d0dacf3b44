package mqtt

import inapp.InAppMessage
import io.reactivex.Observable

/**
 * The messages of a topic, each a list of in-app messages.
 */
interface PubSubService {
    fun subscribe(topic: String): Observable<List<InAppMessage>>
}
