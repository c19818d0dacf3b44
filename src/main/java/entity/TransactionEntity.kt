package entity

import androidx.core.text.HtmlCompat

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
    /** What share sends: type, direction, headers as the screen shows them and body. */
    val shareText: String
        get() = listOf("$type (${if (isIncoming) "in" else "out"})", HtmlCompat.fromHtml(headers, 0).toString(), body)
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
}
