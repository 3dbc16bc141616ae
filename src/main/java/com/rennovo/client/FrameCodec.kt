/*
 * Reads and writes length-prefixed frames over streams, and rejects empty or oversized payloads in
 * both directions.
 */
package com.rennovo.client

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

// Frames are a 4-byte big-endian length followed by that many payload bytes.
object FrameCodec {
    const val JSON_TYPE: Byte = 0x4A
    const val AUDIO_TYPE: Byte = 0x41
    /**
     * This caps each payload at 2,097,152 bytes for reads and writes alike.
     */
    const val MAX_FRAME = 2 * 1024 * 1024

    @Throws(IOException::class)
    fun read(input: InputStream): ByteArray {
        // Wraps the stream only when needed, since DataInputStream supplies readInt and readFully.
        val data = if (input is DataInputStream) input else DataInputStream(input)
        val length = data.readInt()
        // A zero, negative or oversized length throws IllegalArgumentException before any buffer
        // is allocated.
        require(length in 1..MAX_FRAME) { "The NOID network sent an invalid frame" }
        // Blocks until every byte arrives, and throws EOFException if the stream ends early.
        return ByteArray(length).also { data.readFully(it) }
    }

    @Throws(IOException::class)
    fun write(output: OutputStream, payload: ByteArray) {
        require(payload.size in 1..MAX_FRAME) { "Cannot send an invalid NOID frame" }
        val data = if (output is DataOutputStream) output else DataOutputStream(output)
        data.writeInt(payload.size)
        data.write(payload)
        data.flush()
    }
}
