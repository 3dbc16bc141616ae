/*
 * Holds one read-only snapshot of client screen state: identity, relay address, device details,
 * connection and call status, messages, contacts, per-recipient presence and display toggles.
 */
package com.rennovo.client

/**
 * Only the first six fields have no default, so each construction must supply them; all fields are
 * vals, so a changed state needs copy().
 */
data class NoidUiState(
    val identityId: String,
    val relayHost: String,
    val relayPort: String,
    val deviceModel: String,
    val operatingSystem: String,
    val deviceCompatibility: String,
    val targetId: String = "",
    val messageText: String = "",
    val connectionState: ConnectionState = ConnectionState.OFFLINE,
    val callState: CallState = CallState.IDLE,
    val currentPeer: String = "",
    val pendingCaller: String = "",
    val voiceEnabled: Boolean = false,
    val microphonePermission: Boolean = false,
    val messages: List<ChatMessage> = emptyList(),
    val notice: String = "",
    val noticeId: Long = 0,
    val noticeIsError: Boolean = false,
    val identityChangePending: Boolean = false,
    val accountDeletionPending: Boolean = false,
    val accountDeleted: Boolean = false,
    val contacts: List<PhonebookContact> = emptyList(),
    val recipientPresence: Map<String, RecipientPresence> = emptyMap(),
    val nearbyDiscoveryEnabled: Boolean = false,
    val paperwhiteTheme: Boolean = false,
    val matingCallActive: Boolean = false,
    val nearbyUsers: List<String> = emptyList(),
)
