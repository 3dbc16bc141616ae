/*
 * A fixed set of destinations, each with a display label, a one-line description and a
 * one-character monogram, kept in declaration order.
 */
package com.rennovo.client

internal enum class MoreDestination(
    val label: String,
    val description: String,
    val monogram: String
) {
    REWARDS("Rewards", "NOID rewards and member benefits", "R"),
    GPS_MESSAGING("GPS Messaging", "Location-aware private messaging", "G"),
    ACCOUNT("Account", "Profile, identity, and account options", "A"),
    HELP("Help", "Guides and answers for using NOID", "?"),
    CONTACT_US("Contact Us", "Send feedback or request support", "C"),
    SETTINGS("Settings", "Connection, appearance, privacy, and device settings", "S")
}
