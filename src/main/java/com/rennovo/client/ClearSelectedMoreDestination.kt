/*
 * Clears the selected More destination by setting the shared state to null when invoked.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class ClearSelectedMoreDestination(
    private val selectedMoreDestination: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedMoreDestination.value = null
    }
}
