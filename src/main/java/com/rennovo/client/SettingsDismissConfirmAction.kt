/*
 * Closes the delete-account confirmation without deleting anything by setting the shared flag to
 * false.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class SettingsDismissConfirmAction(
private val showDeleteAccountConfirmation: MutableState<Boolean>,
) : () -> Unit {
override fun invoke() {
showDeleteAccountConfirmation.value = false
}
}
