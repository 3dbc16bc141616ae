/*
 * Maps a wire string to a delivery status without regard to case, returning null for any unknown
 * value.
 */
package com.rennovo.client

enum class MessageDeliveryStatus {
    FAILED,
    SENT,
    DELIVERED,
    READ;

    companion object {
        /**
         * The input is not trimmed, so " sent" returns null.
         */
        fun fromWireValue(value: String): MessageDeliveryStatus? {
            return when {
                value.equals("failed", ignoreCase = true) -> FAILED
                value.lowercase() == "sent" -> SENT
                value.lowercase() == "delivered" -> DELIVERED
                value.lowercase() == "read" -> READ
                else -> null
            }
        }
    }
}
