package com.rennovo.client

/**
 * One line of the chat history. networkId is the relay's message id, peerId the other NOID, and
 * deliveryStatus is set only for outgoing messages once the relay reports on them.
 */
data class ChatMessage(
    val id: Long,
    val sender: String,
    val text: String,
    val outgoing: Boolean = false,
    val networkId: String? = null,
    val peerId: String? = null,
    val deliveryStatus: MessageDeliveryStatus? = null,
    val unread: Boolean = false,
    val system: Boolean = false,
)
