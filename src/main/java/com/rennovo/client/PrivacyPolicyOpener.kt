/*
 * Opens the configured privacy policy link, and does nothing when ReleaseConfig provides no URL
 * (null).
 */
package com.rennovo.client

import androidx.compose.ui.platform.UriHandler

internal class PrivacyPolicyOpener(
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        ReleaseConfig.privacyPolicyUrl?.let(uriHandler::openUri)
    }
}
