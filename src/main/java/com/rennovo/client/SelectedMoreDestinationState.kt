/*
 * Creates a new state for the selected More destination, starting as null, with a separate
 * instance on each call.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedMoreDestinationState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
