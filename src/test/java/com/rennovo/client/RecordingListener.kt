package com.rennovo.client

import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: records what a NoidClient reports. */
class RecordingListener : NoidClientListener {
    val texts = CopyOnWriteArrayList<String>()
    val notices = CopyOnWriteArrayList<String>()
    val states = CopyOnWriteArrayList<ConnectionState>()

    override fun onConnectionChanged(state: ConnectionState) { states += state }
    override fun onRegistered(id: String) = Unit
    override fun onIdentityChangeResult(newId: String?, error: String?) = Unit
    override fun onAccountDeletionResult(success: Boolean, error: String?) = Unit
    override fun onCallChanged(state: CallState, peer: String) = Unit
    override fun onIncomingCall(caller: String) = Unit
    override fun onNearbyUserFound(id: String) = Unit
    override fun onMatingCallStarted(token: String, expiresIn: Int) = Unit
    override fun onPresenceChanged(statuses: Map<String, RecipientPresence>) = Unit
    override fun onTextReceived(sender: String, text: String, messageId: String) { texts += "$sender: $text ($messageId)" }
    override fun onTextStatus(messageId: String, sender: String, status: String) = Unit
    override fun onNotice(message: String, isError: Boolean) { notices += message }
    override fun onVoiceChanged(enabled: Boolean) = Unit
}
