/*
 * Encodes a 16-hex-character token as an audible four-tone signal and decodes such audio back into
 * tokens. render turns the token's eight bytes and their CRC-16 into 2-bit symbols after a fixed
 * preamble. Each symbol becomes a faded sine tone followed by silence, with silence before and
 * after, written as 16-bit little-endian mono PCM at SAMPLE_RATE. Decoder takes PCM in any chunk
 * sizes, labels each 320-frame block with one tone or none, merges runs of agreeing blocks into
 * symbols, and keeps packets that start with the preamble and pass the CRC. Both sides share the
 * tone table, preamble and crc16, so changing any of them breaks decoding of rendered audio.
 */
package com.rennovo.client

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.collections.ArrayDeque
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object MatingCallCodec {
    const val SAMPLE_RATE = 16_000
    /**
     * 320 frames at 16 kHz is 20 ms, so a 960-frame tone fills three blocks and a 640-frame gap
     * fills two.
     */
    const val BLOCK_FRAMES = 320

    private const val AMPLITUDE = 9_000
    private const val TONE_FRAMES = 960
    private const val GAP_FRAMES = 640
    private const val LEAD_FRAMES = 3_200
    private const val TOKEN_BYTES = 8
    private const val CRC_BYTES = 2
    /**
     * 8 preamble symbols plus (8 token + 2 CRC bytes) × 4 symbols per byte gives 48.
     */
    private const val PACKET_SYMBOLS = 48
    private val frequencies = doubleArrayOf(1_200.0, 1_500.0, 1_800.0, 2_100.0)
    private val preamble = intArrayOf(0, 3, 1, 2, 3, 0, 2, 1)

    fun normalizeToken(value: String): String {
        val token = value.trim().lowercase()
        // Trimming and lowercasing first means " 0123ABCD0123abcd " passes, while any length other
        // than 16 or any non-hex character throws IllegalArgumentException.
        require(token.matches(Regex("[0-9a-f]{16}"))) {
            "A Mating Call token must contain 16 hexadecimal characters"
        }
        return token
    }

    fun render(tokenValue: String): ByteArray {
        val token = normalizeToken(tokenValue)
        // Each pair of hex characters becomes one byte, so "b4..." gives 0xB4 as the first byte.
        val tokenBytes = ByteArray(TOKEN_BYTES) { index ->
            token.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
        val crc = crc16(tokenBytes)
        // The CRC is appended high byte first, which is the order extractTokens reads it back.
        val payload = tokenBytes + byteArrayOf(
            (crc ushr 8).toByte(),
            crc.toByte()
        )
        val symbols = mutableListOf<Int>()
        symbols.addAll(preamble.asList())
        // Each byte becomes four 2-bit symbols, most significant first
        payload.forEach { byte ->
            val value = byte.toInt() and 0xFF
            // For 0xB4 (binary 10 11 01 00) these four lines emit symbols 2, 3, 1, 0.
            symbols += (value ushr 6) and 0x03
            symbols += (value ushr 4) and 0x03
            symbols += (value ushr 2) and 0x03
            symbols += value and 0x03
        }

        // Capacity is the exact final length: 2 × 3200 + 48 × 1600 = 83,200 frames, about 5.2
        // seconds.
        val pcm = ArrayList<Short>(
            2 * LEAD_FRAMES + symbols.size * (TONE_FRAMES + GAP_FRAMES)
        )
        repeat(LEAD_FRAMES) { pcm.add(0) }
        // 80 frames is 5 ms at 16 kHz; the ramp at both ends of each tone softens its start and
        // stop.
        val fadeFrames = 80
        symbols.forEach { symbol ->
            val frequency = frequencies[symbol]
            repeat(TONE_FRAMES) { frame ->
                // Linear fade in and out at the edges of each tone
                val envelope = min(
                    1.0,
                    min(
                        frame.toDouble() / fadeFrames,
                        (TONE_FRAMES - frame - 1).toDouble() / fadeFrames
                    )
                ).coerceAtLeast(0.0)
                // The angle is computed from the frame index within the tone, so every tone starts
                // at phase zero.
                val angle = 2.0 * Math.PI * frequency * frame / SAMPLE_RATE
                // With an envelope of at most 1.0, samples stay within ±9,000, well inside the
                // Short range.
                pcm.add((AMPLITUDE * envelope * sin(angle)).toInt().toShort())
            }
            repeat(GAP_FRAMES) { pcm.add(0) }
        }
        repeat(LEAD_FRAMES) { pcm.add(0) }
        val output = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { output.putShort(it) }
        return output.array()
    }

    // CRC-16/CCITT-FALSE
    fun crc16(bytes: ByteArray): Int {
        var value = 0xFFFF
        bytes.forEach { byte ->
            value = value xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                // If the top bit is set, the value is shifted and XORed with the polynomial
                // 0x1021; otherwise it is only shifted.
                value = if (value and 0x8000 != 0) {
                    ((value shl 1) xor 0x1021)
                } else {
                    value shl 1
                }
                // The shift can carry bits above bit 15 of the Int, so this mask keeps the
                // register at 16 bits.
                value = value and 0xFFFF
            }
        }
        return value
    }

    /**
     * Keeps state across feed calls, so one instance should receive one continuous audio stream;
     * reset clears it before a new stream.
     */
    class Decoder {
        /**
         * Holds leftover bytes shorter than one 640-byte block until the next feed call.
         */
        private var buffer = ByteArray(0)
        /**
         * Per-block classifications for the tone currently being heard; finishSymbol turns them
         * into at most one symbol.
         */
        private val votes = mutableListOf<Int>()
        /**
         * Accepted symbols not yet consumed by a packet.
         */
        private val symbols = mutableListOf<Int>()
        /**
         * The last 16 tokens returned, so a call repeated in the audio is reported once.
         */
        private val recentTokens = ArrayDeque<String>()

        fun reset() {
            buffer = ByteArray(0)
            votes.clear()
            symbols.clear()
            recentTokens.clear()
        }

        /**
         * Returns only newly decoded tokens; an empty list means nothing new was found in this
         * chunk.
         */
        fun feed(pcm: ByteArray): List<String> {
            buffer += pcm
            val decoded = mutableListOf<String>()
            while (buffer.size >= BLOCK_FRAMES * 2) {
                val block = buffer.copyOfRange(0, BLOCK_FRAMES * 2)
                // Only whole blocks are consumed; a trailing partial block waits in buffer.
                buffer = buffer.copyOfRange(BLOCK_FRAMES * 2, buffer.size)
                val symbol = classify(block)
                // A silent or ambiguous block, such as one in the 40 ms gap between tones, ends
                // the current vote run.
                if (symbol == null) {
                    if (votes.isNotEmpty()) {
                        finishSymbol()
                        decoded += extractTokens()
                    }
                    continue
                }
                // A change of tone without a gap closes the run only if some value already has two
                // votes; otherwise the odd block joins the current run.
                if (votes.isNotEmpty() && symbol != votes.last()) {
                    val previous = votes.groupingBy { it }.eachCount()
                        .values
                        .maxOrNull() ?: 0
                    if (previous >= 2) {
                        finishSymbol()
                        decoded += extractTokens()
                    }
                }
                votes += symbol
            }
            return decoded
        }

        private fun finishSymbol() {
            val voteCount = votes.size
            // The winner needs at least two votes and at least 55% of the run. For 3 votes it
            // needs ceil(1.65) = 2; for 5 votes split 3/2 it needs ceil(2.75) = 3.
            if (voteCount >= 2) {
                val winner = votes.groupingBy { it }.eachCount()
                    .maxByOrNull { it.value }
                if (winner != null && winner.value >= max(2, ceil(voteCount * 0.55).toInt())) {
                    symbols += winner.key
                    // History is capped at 144 symbols, three packets, dropping the oldest first.
                    while (symbols.size > 144) symbols.removeAt(0)
                }
            }
            votes.clear()
        }

        private fun extractTokens(): List<String> {
            val decoded = mutableListOf<String>()
            var index = 0
            // A mismatched preamble or failed CRC slides the window by one symbol, so a packet can
            // be found at any offset.
            while (index + PACKET_SYMBOLS <= symbols.size) {
                if (preamble.indices.any { symbols[index + it] != preamble[it] }) {
                    index += 1
                    continue
                }
                val payloadSymbols = symbols.subList(
                    index + preamble.size,
                    index + PACKET_SYMBOLS
                )
                val payload = symbolsToBytes(payloadSymbols)
                val tokenBytes = payload.copyOfRange(0, TOKEN_BYTES)
                val expectedCrc = (
                    (payload[TOKEN_BYTES].toInt() and 0xFF) shl 8
                    ) or (payload[TOKEN_BYTES + 1].toInt() and 0xFF)
                // The CRC is recomputed over the eight token bytes and compared with the two
                // big-endian bytes after them.
                if (expectedCrc != crc16(tokenBytes)) {
                    index += 1
                    continue
                }
                val token = tokenBytes.joinToString("") {
                    "%02x".format(it.toInt() and 0xFF)
                }
                // A repeated token is not returned, but its packet is still consumed below.
                if (!recentTokens.contains(token)) {
                    recentTokens.addLast(token)
                    while (recentTokens.size > 16) recentTokens.removeFirst()
                    decoded += token
                }
                index += PACKET_SYMBOLS
            }
            // Drops every position already scanned, including skipped ones; fewer than 48 symbols
            // after index stay for the next call.
            repeat(index) { symbols.removeAt(0) }
            return decoded
        }

        /**
         * This reverses render's split: each group of four symbols becomes one byte, most
         * significant first, so 40 symbols give 10 bytes.
         */
        private fun symbolsToBytes(values: List<Int>): ByteArray {
            val byteCount = values.size / 4
            return ByteArray(byteCount) { byteIndex ->
                var value = 0
                repeat(4) { bit ->
                    value = (value shl 2) or values[byteIndex * 4 + bit]
                }
                value.toByte()
            }
        }

        /**
         * Returns the index of the dominant tone, or null if the block is too quiet or no tone
         * clearly wins.
         */
        private fun classify(pcm: ByteArray): Int? {
            val samples = ShortArray(BLOCK_FRAMES)
            ByteBuffer.wrap(pcm)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(samples)
            // Skip blocks that are too quiet to hold a tone
            val energy = samples.sumOf { it.toDouble() * it } / samples.size
            // The mean square must reach 350², an RMS of 350.
            if (energy < 350.0 * 350.0) return null

            val powers = frequencies.map { goertzel(samples, it) }
            val ordered = powers.indices.sortedByDescending { powers[it] }
            val best = ordered[0]
            // The best tone must have at least twice the power of the second-best one; the 1.0
            // floor stops near-zero rivals from accepting any tone.
            val runnerUp = ordered[1]
            // The strongest tone must clearly dominate the next one
            return best.takeIf { powers[best] >= max(powers[runnerUp], 1.0) * 2.0 }
        }

        // Signal power at a single frequency (Goertzel algorithm)
        private fun goertzel(samples: ShortArray, frequency: Double): Double {
            // The coefficient tunes the recursion to a single frequency, such as 1,200 Hz at 16
            // kHz.
            val coefficient = 2.0 * cos(2.0 * Math.PI * frequency / SAMPLE_RATE)
            var previous = 0.0
            var beforePrevious = 0.0
            samples.forEach { sample ->
                val current = sample + coefficient * previous - beforePrevious
                beforePrevious = previous
                previous = current
            }
            // After the last sample, this combination of the two latest states gives the squared
            // magnitude at the target frequency.
            return previous * previous +
                beforePrevious * beforePrevious -
                coefficient * previous * beforePrevious
        }
    }
}
