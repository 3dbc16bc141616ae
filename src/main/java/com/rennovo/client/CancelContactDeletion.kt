/*
 * Cancels a pending contact deletion by clearing the shared state that holds the contact.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class CancelContactDeletion(
    private val deletingContact: MutableState<PhonebookContact?>,
) : () -> Unit {
    override fun invoke() {
        deletingContact.value = null
    }
}
