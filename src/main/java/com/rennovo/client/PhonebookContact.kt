/*
 * Pairs a noid string with an alias string as one contact entry.
 */
package com.rennovo.client

data class PhonebookContact(
    val noid: String,
    val alias: String,
)
