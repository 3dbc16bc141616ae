/*
 * Fills a lazy list with the phonebook page. An add header always comes first, then either one
 * empty-state item or one row per contact, and a nearby section always comes last. Each contact
 * row gets its presence from the shared UI state and its actions bound to that contact.
 */
package com.rennovo.client

import androidx.compose.foundation.lazy.LazyListScope

internal class PhonebookPageContent(
private val contacts: List<PhonebookContact>,
private val onAdd: () -> Unit,
private val state: NoidUiState,
private val onEdit: (PhonebookContact) -> Unit,
private val onDelete: (PhonebookContact) -> Unit,
private val onCall: (PhonebookContact) -> Unit,
private val onChat: (PhonebookContact) -> Unit,
private val onMatingCall: () -> Unit,
private val onNearbySelected: (String) -> Unit,
) : (LazyListScope) -> Unit {
override fun invoke(lazyColumn: LazyListScope) {
lazyColumn.item {
PhonebookAddHeader(onAdd = onAdd, contacts = contacts)
}
if (contacts.isEmpty()) {
lazyColumn.item { emptyPhonebookItem() }
} else {
lazyColumn.items(
count = contacts.size,
key = { index -> contactKey(contacts[index]) },
contentType = { index -> contactContentType(contacts[index]) },
) { index ->
val contact = contacts[index]
// A contact with no entry in the presence map is shown as UNKNOWN instead of being skipped.
val presence = state.recipientPresence[contact.noid] ?: RecipientPresence.UNKNOWN
PhonebookContactRow(
contact = contact,
presence = presence,
onEdit = editAction(onEdit, contact),
onDelete = deleteAction(onDelete, contact),
onCall = callAction(onCall, contact),
onChat = chatAction(onChat, contact),
)
}
}
// Added after both branches, so the nearby section sits at the bottom whether or not there are
// contacts.
lazyColumn.item {
NearbySection(
state = state,
onMatingCall = onMatingCall,
onNearbySelected = onNearbySelected,
)
}
}
}
