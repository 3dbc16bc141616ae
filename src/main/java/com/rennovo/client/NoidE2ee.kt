/*
 * Encrypts and decrypts text messages and audio frames exchanged with one peer, deriving a fresh
 * AES-256-GCM key on every call. Each public method normalizes the peer id and calls key, which
 * runs X25519 against the peer's public key and expands the result with HKDF-SHA256. It then hands
 * that key to aesGcm, which wipes it afterwards. The same aad string binds purpose, sender and
 * receiver into both the HKDF info and the GCM associated data, so encrypt and decrypt pass sender
 * and receiver in mirrored order. Text travels as a JSON envelope and audio as a prefixed binary
 * packet.
 */
package com.rennovo.client

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject

/**
 * End-to-end encryption of text and audio between two peers.
 *
 * Keys are derived from an X25519 shared secret with HKDF-SHA256 and used for AES-256-GCM.
 */
class NoidE2ee(identity: NoidIdentity) {
    /**
     * Trimmed and upper-cased so it matches the form aad gives to peer ids.
     */
    private val identityId = identity.id.trim().uppercase()
    /**
     * Construction throws IllegalArgumentException unless the stored private key decodes from
     * Base64 to exactly 32 bytes.
     */
    private val privateKey = X25519PrivateKeyParameters(
        decode(identity.e2eePrivateKey, 32, "private key"),
        0,
    )
    private val random = SecureRandom()

    fun encryptText(peerId: String, peerPublicKey: String, text: String): JSONObject {
        val plaintext = text.toByteArray(StandardCharsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters, up to 262144 bytes, and an empty string is
        // rejected.
        require(plaintext.isNotEmpty() && plaintext.size <= MAX_TEXT_BYTES) {
            "Text message is empty or too large"
        }

        val peer = peerId.trim().uppercase()
        // The same two keys always derive the same AES key, so only this random nonce keeps nonces
        // from repeating under one key.
        val nonce = ByteArray(NONCE_SIZE).also(random::nextBytes)
        val aad = aad(purpose = "text", senderId = identityId, receiverId = peer)
        val ciphertext = aesGcm(
            mode = Cipher.ENCRYPT_MODE,
            key = key(peer, peerPublicKey, "text", identityId, peer),
            nonce = nonce,
            aad = aad,
            input = plaintext,
        )

        return JSONObject()
            .put("version", VERSION)
            .put("algorithm", ALGORITHM)
            .put("nonce", encode(nonce))
            .put("ciphertext", encode(ciphertext))
    }

    fun decryptText(peerId: String, peerPublicKey: String, envelope: JSONObject): String {
        // optInt yields 0 for a missing version, which fails this check.
        require(envelope.optInt("version") == VERSION) { "Unsupported encrypted text version" }
        require(envelope.optString("algorithm") == ALGORITHM) { "Unsupported encrypted text algorithm" }

        val peer = peerId.trim().uppercase()
        val nonce = decode(envelope.optString("nonce"), NONCE_SIZE, "nonce")
        val ciphertext = decode(envelope.optString("ciphertext"), null, "ciphertext")
        // GCM output is plaintext plus a 16-byte tag, so valid lengths run from 16 to
        // MAX_TEXT_BYTES + 16.
        require(ciphertext.size in 16..(MAX_TEXT_BYTES + 16)) { "Invalid encrypted text length" }

        // A wrong key, altered ciphertext or mismatched aad makes doFinal throw instead of
        // returning data.
        val plaintext = aesGcm(
            mode = Cipher.DECRYPT_MODE,
            key = key(peer, peerPublicKey, "text", peer, identityId),
            nonce = nonce,
            aad = aad(purpose = "text", senderId = peer, receiverId = identityId),
            input = ciphertext,
        )
        return String(plaintext, StandardCharsets.UTF_8)
    }

    fun encryptAudio(peerId: String, peerPublicKey: String, sequence: Long, pcm: ByteArray): ByteArray {
        val peer = peerId.trim().uppercase()
        val sequenceBytes = longBytes(sequence)
        val nonce = ByteArray(NONCE_SIZE).also(random::nextBytes)
        // Appending the sequence bytes to the aad authenticates the sequence number without
        // encrypting it.
        val aad = aad(purpose = "audio", senderId = identityId, receiverId = peer) + sequenceBytes
        val ciphertext = aesGcm(
            mode = Cipher.ENCRYPT_MODE,
            key = key(peer, peerPublicKey, "audio", identityId, peer),
            nonce = nonce,
            aad = aad,
            input = pcm,
        )
        // The packet is a 3-byte prefix, an 8-byte sequence, a 12-byte nonce, then ciphertext plus
        // tag. For example, 960 PCM bytes give 3 + 8 + 12 + 976 = 999 bytes.
        return AUDIO_PREFIX + sequenceBytes + nonce + ciphertext
    }

    fun decryptAudio(peerId: String, peerPublicKey: String, packet: ByteArray): Pair<Long, ByteArray> {
        // The minimum is 3 + 8 + 12 + 16 = 39 bytes, the size of a frame built from empty PCM.
        require(packet.size >= AUDIO_PREFIX.size + Long.SIZE_BYTES + NONCE_SIZE + 16 &&
            packet.copyOfRange(0, AUDIO_PREFIX.size).contentEquals(AUDIO_PREFIX)) {
            "Unencrypted or invalid audio frame"
        }
        var offset = AUDIO_PREFIX.size
        val sequenceBytes = packet.copyOfRange(offset, offset + Long.SIZE_BYTES)
        // Read big-endian, the same order longBytes writes.
        val sequence = ByteBuffer.wrap(sequenceBytes).order(ByteOrder.BIG_ENDIAN).long
        offset += Long.SIZE_BYTES
        val nonce = packet.copyOfRange(offset, offset + NONCE_SIZE)
        offset += NONCE_SIZE
        val ciphertext = packet.copyOfRange(offset, packet.size)

        val peer = peerId.trim().uppercase()
        val plaintext = aesGcm(
            mode = Cipher.DECRYPT_MODE,
            key = key(peer, peerPublicKey, "audio", peer, identityId),
            nonce = nonce,
            aad = aad(purpose = "audio", senderId = peer, receiverId = identityId) + sequenceBytes,
            input = ciphertext,
        )
        return sequence to plaintext
    }

    private fun key(
        peerId: String,
        peerPublicKey: String,
        purpose: String,
        senderId: String,
        receiverId: String,
    ): ByteArray {
        // peerId appears only in the error label.
        val peerKey = X25519PublicKeyParameters(decode(peerPublicKey, PUBLIC_KEY_SIZE, "public key for $peerId"), 0)
        val shared = ByteArray(32)
        privateKey.generateSecret(peerKey, shared, 0)
        val output = ByteArray(32)
        // No salt is used. The info is the aad string, so each purpose and each direction yields a
        // different key.
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(shared, null, aad(purpose, senderId, receiverId)))
            generateBytes(output, 0, output.size)
        }
        // Zeroes the raw shared secret once the key has been derived.
        shared.fill(0)
        return output
    }

    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
        try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                // A 128-bit tag, which is the 16 bytes the length checks above assume.
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
            }.doFinal(input)
        } finally {
            // Wipes the caller's key array even when doFinal throws, so each derived key serves
            // one call.
            key.fill(0)
        }

    companion object {
        const val ALGORITHM = "X25519-HKDF-SHA256-AES-256-GCM"
        const val VERSION = 1
        private const val MAX_TEXT_BYTES = 256 * 1024
        private const val NONCE_SIZE = 12
        private const val PUBLIC_KEY_SIZE = 32
        private val AUDIO_PREFIX = "NE1".toByteArray(StandardCharsets.US_ASCII)

        /**
         * Round-trips through Base64, rejecting input that does not decode to 32 bytes and
         * returning canonical Base64.
         */
        fun normalizePublicKey(value: String): String =
            encode(decode(value, PUBLIC_KEY_SIZE, "public key"))

        /**
         * Hashes the decoded key with SHA-256 and prints its first 8 bytes as four hyphen-joined
         * pairs of upper-case hex bytes.
         */
        fun shortFingerprint(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(decode(value, PUBLIC_KEY_SIZE, "public key"))
            return bytes.take(8).chunked(2).joinToString("-") { it.joinToString("") { byte -> "%02X".format(byte.toInt() and 0xff) } }
        }

        /**
         * Ids are normalized here too, so the caller's casing changes neither the key nor the tag.
         */
        private fun aad(purpose: String, senderId: String, receiverId: String): ByteArray =
            "NOID-E2EE|1|$purpose|${senderId.trim().uppercase()}|${receiverId.trim().uppercase()}"
                .toByteArray(StandardCharsets.UTF_8)

        private fun longBytes(value: Long): ByteArray =
            ByteBuffer.allocate(Long.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putLong(value).array()

        private fun encode(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

        /**
         * Malformed Base64 is rethrown with the label in the message, and a null expectedSize
         * skips the length check.
         */
        private fun decode(value: String, expectedSize: Int?, label: String): ByteArray {
            val decoded = try {
                Base64.getDecoder().decode(value)
            } catch (error: IllegalArgumentException) {
                throw IllegalArgumentException("Invalid encrypted $label", error)
            }
            if (expectedSize != null) {
                require(decoded.size == expectedSize) { "Invalid encrypted $label length" }
            }
            return decoded
        }
    }
}
