/*
 * Shows the identity dialog by setting its shared visibility state to true.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class ShowIdentityDialogOpener(
    private val showIdentityDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showIdentityDialog.value = true
    }
}
