/*
 * Confirms deletion of one contact by asking the view model to delete it by its noid, then clears
 * the pending-deletion state.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class ConfirmContactDeletion(
    private val viewModel: NoidViewModel,
    private val contact: PhonebookContact,
    private val deletingContact: MutableState<PhonebookContact?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteContact(contact.noid)
        deletingContact.value = null
    }
}
