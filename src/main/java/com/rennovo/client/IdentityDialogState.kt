/*
 * Creates a fresh state for the identity dialog's visibility, starting hidden (false) on each
 * call.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IdentityDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
