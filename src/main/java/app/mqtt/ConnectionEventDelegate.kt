/*
 * Adapts a ConnectionEventHandler to the transport's ConnectionEvents interface by passing each
 * overridden callback straight through, with the same arguments in the same order. It holds no
 * state and adds no filtering, so the order and thread of events are whatever the transport uses.
 * Any exception thrown by the handler propagates back to the transport's call.
 */
package app.mqtt

import app.handler.ConnectionEventHandler
import app.transport.ConnectionEvents

internal class ConnectionEventDelegate(
    private val delegate: ConnectionEventHandler
) : ConnectionEvents {

    /**
     * The error code, session id and throwable reach the handler unchanged, and a null message or
     * error is passed on as null.
     */
    override fun onError(
        time: Long,
        errorCode: Int,
        message: String?,
        sessionId: Long,
        error: Throwable?
    ) = delegate.onError(time, errorCode, message, sessionId, error)

    override fun onConnecting(
        attempt: Int,
        clientId: String?,
        sessionId: Long,
        delay: Long
    ) = delegate.onConnecting(attempt, clientId, sessionId, delay)

    override fun onConnected() = delegate.onConnected()

    override fun onDisconnecting(
        code: Int,
        message: String?,
        sessionId: Long,
        quiesceTimeout: Long
    ) = delegate.onDisconnecting(code, message, sessionId, quiesceTimeout)

    override fun onDisconnected(reason: Int) = delegate.onDisconnected(reason)

    /**
     * The delay is forwarded as given, with no unit conversion here.
     */
    override fun onReconnecting(
        delayInMs: Long,
        trigger: Int,
        clientId: String?,
        sessionId: Long
    ) = delegate.onReconnecting(delayInMs, trigger, clientId, sessionId)

    override fun onReconnected() = delegate.onReconnected()

    override fun onRetry(
        trigger: Int,
        message: String?,
        sessionId: Long,
        error: Throwable?,
        duration: Long
    ) = delegate.onRetry(trigger, message, sessionId, error, duration)

    override fun onClosed(code: Int, message: String?, sessionId: Long) =
        delegate.onClosed(code, message, sessionId)

    override fun onStopped(trigger: Int, message: String?, sessionId: Long) =
        delegate.onStopped(trigger, message, sessionId)
}
