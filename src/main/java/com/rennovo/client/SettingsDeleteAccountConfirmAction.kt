/*
 * Runs the account deletion callback first. It then hides the delete-account confirmation by
 * setting the shared flag to false.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class SettingsDeleteAccountConfirmAction(
private val onDeleteAccount: () -> Unit,
private val showDeleteAccountConfirmation: MutableState<Boolean>,
) : () -> Unit {
override fun invoke() {
onDeleteAccount()
showDeleteAccountConfirmation.value = false
}
}
