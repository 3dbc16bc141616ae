/*
 * Creates a new nullable state for a pending update path, starting as null on each call.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingUpdatePathState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
