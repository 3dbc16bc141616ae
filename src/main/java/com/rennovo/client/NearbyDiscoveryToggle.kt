package com.rennovo.client

import androidx.compose.runtime.State

internal class NearbyDiscoveryToggle(
    private val viewModel: NoidViewModel,
    private val requestMicrophone: () -> Unit,
    private val state: State<NoidUiState>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Enabling without microphone permission asks for it first instead of switching on.
        if (enabled && !state.value.microphonePermission) {
            // The view model is told first, then the system permission prompt is shown.
            viewModel.requestNearbyDiscoveryPermission()
            requestMicrophone()
        } else {
            viewModel.setNearbyDiscoveryEnabled(enabled)
        }
    }
}
