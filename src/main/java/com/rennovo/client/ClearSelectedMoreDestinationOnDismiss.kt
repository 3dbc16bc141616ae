/*
 * Resets the selected More destination to null when invoked, with the same effect as
 * ClearSelectedMoreDestination.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class ClearSelectedMoreDestinationOnDismiss(
    private val selectedMoreDestination: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedMoreDestination.value = null
    }
}
