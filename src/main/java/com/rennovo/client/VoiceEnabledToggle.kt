/*
 * Switches voice on or off through the view model, but enabling without microphone permission only
 * requests the permission.
 */
package com.rennovo.client

import androidx.compose.runtime.State

internal class VoiceEnabledToggle(
    private val requestMicrophone: () -> Unit,
    private val viewModel: NoidViewModel,
    private val state: State<NoidUiState>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Turning voice off never needs permission, so it always reaches the view model.
        if (enabled && !state.value.microphonePermission) {
            requestMicrophone()
        } else {
            viewModel.setVoiceEnabled(enabled)
        }
    }
}
