/*
 * Holds one PubSubService; reading it before register throws UninitializedPropertyAccessException.
 */
package mqtt

object PubSubServiceHolder {
    lateinit var service: PubSubService
        private set

    fun register(service: PubSubService) {
        this.service = service
    }
}
