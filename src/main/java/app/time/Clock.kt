package app.time

/**
 * The one wall clock the SDK reads, in milliseconds.
 */
object Clock {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
