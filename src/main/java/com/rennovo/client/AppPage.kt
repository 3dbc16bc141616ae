/*
 * Defines the app's five pages, each carrying its displayed label.
 */
package com.rennovo.client

enum class AppPage(val label: String) {
    CALL("Call"),
    CHAT("Chat"),
    PHONEBOOK("Phonebook"),
    MUSIC("Music"),
    MORE("More")
}
