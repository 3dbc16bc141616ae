/*
 * Holds one peer's latest chat message, its unread count and a message status.
 */
package com.rennovo.client

internal data class ConversationSummary(
    val peerId: String,
    val lastMessage: ChatMessage,
    val unreadCount: Int,
    val messageStatus: String
)
