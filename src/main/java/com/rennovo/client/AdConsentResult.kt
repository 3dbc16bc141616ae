/*
 * Immutable consent status snapshot; diagnostic holds error text or null.
 */
package com.rennovo.client

data class AdConsentResult(
    val canRequestAds: Boolean,
    val privacyOptionsRequired: Boolean,
    val diagnostic: String? = null
)
