/*
 * Read-only source of session items, a single item by id, and status and event signals.
 */
package app.sessions

import app.model.SessionItem
import app.reactive.Flow
import app.reactive.Signal

internal interface SessionRepository {
    fun getStatusFlow(): Signal

    fun getItemsFlow(): Flow<List<SessionItem>>

    fun getEventFlow(): Signal

    fun getItemFlow(sessionId: Long): Flow<SessionItem>
}
