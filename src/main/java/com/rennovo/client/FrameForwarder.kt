/*
 * Function object that passes each byte-array frame to the client's handleFrame.
 */
package com.rennovo.client

internal class FrameForwarder(private val client: NoidClient) : (ByteArray) -> Unit {
    override fun invoke(frame: ByteArray) {
        client.handleFrame(frame)
    }
}
