/*
 * Turns presence strings received over the wire into one of four states, each carrying a display
 * label.
 */
package com.rennovo.client

enum class RecipientPresence(
    val label: String,
) {
    UNKNOWN("Checking…"),
    OFFLINE("Offline"),
    IDLE("Idle"),
    ACTIVE("Active"),
    ;

    companion object {
        /**
         * Matching ignores case, and any value other than active or idle becomes OFFLINE, so
         * UNKNOWN is never returned here.
         */
        fun fromWireValue(value: String): RecipientPresence {
            return when (value.lowercase()) {
                ACTIVE.name.lowercase() -> ACTIVE
                IDLE.name.lowercase() -> IDLE
                else -> OFFLINE
            }
        }
    }
}
