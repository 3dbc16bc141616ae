/*
 * Behaves like MessageCloser: close() calls closeConnection(true) on the wrapped client.
 */
package com.rennovo.client

internal class MessageCloserAlt(private val client: NoidClient) {
    fun close() {
        client.closeConnection(true)
    }
}
