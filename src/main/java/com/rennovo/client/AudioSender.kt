/*
 * Adapts the client's audio sending into a plain byte-array callback.
 */
package com.rennovo.client

internal class AudioSender(private val client: NoidClient) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        client.sendAudio(data)
    }
}
