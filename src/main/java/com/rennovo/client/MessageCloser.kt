/*
 * Its close() calls closeConnection(true) on the wrapped client.
 */
package com.rennovo.client

internal class MessageCloser(private val client: NoidClient) {
    fun close() {
        client.closeConnection(true)
    }
}
