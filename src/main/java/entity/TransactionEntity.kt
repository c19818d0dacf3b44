package entity

/**
 * One MQTT transaction as the inspector stores it: its type (PUBLISH, SUBSCRIBE, ...), its
 * direction, its headers (HTML) and body.
 */
data class TransactionEntity(
    val id: Long = 0,
    val type: String = "",
    val isIncoming: Boolean = false,
    val headers: String = "",
    val body: String = "",
) {
    /** What share sends: type, direction, headers as plain text and body. */
    val shareText: String
        get() = listOf("$type (${if (isIncoming) "in" else "out"})", headers.replace(Regex("<[^>]*>"), ""), body)
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
}
