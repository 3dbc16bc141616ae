/*
 * Names the four possible outcomes of checking a peer's key.
 */
package com.rennovo.client

enum class PeerKeyTrustResult {
    INVALID,
    LEARNED,
    TRUSTED,
    CHANGED,
}
