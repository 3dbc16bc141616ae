/*
 * Callbacks for connection and call state, registration, identity change and account deletion
 * results, incoming calls, nearby users, presence, texts with status, notices and voice toggling.
 */
package com.rennovo.client

interface NoidClientListener {
    fun onConnectionChanged(state: ConnectionState)
    fun onRegistered(id: String)
    fun onIdentityChangeResult(newId: String?, error: String?)
    fun onAccountDeletionResult(success: Boolean, error: String?)
    fun onCallChanged(state: CallState, peer: String)
    fun onIncomingCall(caller: String)
    fun onNearbyUserFound(id: String)
    fun onMatingCallStarted(token: String, expiresIn: Int)
    fun onPresenceChanged(statuses: Map<String, RecipientPresence>)
    fun onTextReceived(sender: String, text: String, messageId: String)
    fun onTextStatus(messageId: String, sender: String, status: String)
    /**
     * Callers may omit isError, which then defaults to false; overrides cannot redeclare the
     * default.
     */
    fun onNotice(message: String, isError: Boolean = false)
    fun onVoiceChanged(enabled: Boolean)
}
