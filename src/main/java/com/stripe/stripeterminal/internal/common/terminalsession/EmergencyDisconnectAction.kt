/*
 * Reports an abrupt disconnect to the session's status manager in the form that matches the
 * current connection status: a disconnect when connected, a failed connect when connecting, and a
 * failed reconnect when reconnecting. In any other status nothing is reported.
 */
package com.stripe.stripeterminal.internal.common.terminalsession

import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DisconnectReason

/**
 * Reports the disconnect to the status manager according to the current connection status.
 */
internal class EmergencyDisconnectAction(
    private val session: ReaderSession,
    private val reason: DisconnectReason
) : () -> Unit {
    override fun invoke() {
        reportDisconnect()
    }

    private fun reportDisconnect() {
        when (session.statusManager.connectionStatus) {
            ConnectionStatus.CONNECTED ->
                session.statusManager.reportReaderDisconnected(reason)
            ConnectionStatus.CONNECTING ->
                session.statusManager.reportReaderConnectFailed(reason)
            ConnectionStatus.RECONNECTING ->
                session.statusManager.reportReaderReconnectFailed(reason)
            else -> Unit
        }
    }
}
