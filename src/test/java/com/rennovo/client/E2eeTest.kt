/*
 * Checks end-to-end encryption between two identities built by IdentityStore. A text envelope that
 * NoidE2ee encrypts for Alice goes to Alice's NoidClient as a raw frame, and RecordingListener
 * collects the texts and notices that result. Audio packets skip the client and go straight
 * through NoidE2ee in both directions. The text test depends on its order: a first delivery, then
 * the same frame again, then a changed ciphertext. Each test closes Alice's client at its end.
 */
package com.rennovo.client

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2eeTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Two identities as IdentityStore makes them: the second after the first's data is cleared. */
    private val bob = IdentityStore(context).run { identity(deviceMetadata()).also { clearAllData() } }
    /**
     * Bob's store has already cleared its data, so this store creates a new identity instead of
     * reading Bob's.
     */
    private val aliceStore = IdentityStore(context)
    private val alice = aliceStore.identity(aliceStore.deviceMetadata())
    private val events = RecordingListener()
    private val aliceClient = NoidClient(alice, aliceStore, aliceStore.deviceMetadata(), AudioEngine(context), events)

    /**
     * A frame is the letter J followed by a JSON object holding the sender's id and public key,
     * the envelope and a message id.
     */
    private fun textFrame(envelope: JSONObject, messageId: String) = ("J" + JSONObject()
        .put("type", "text").put("from", bob.id).put("from_key", bob.e2eePublicKey)
        .put("e2ee", envelope).put("message_id", messageId)).toByteArray()

    @Test
    fun encryptedTextReachesThePeerOnceAndTamperingIsRefused() {
        val envelope = NoidE2ee(bob).encryptText(alice.id, alice.e2eePublicKey, "hello alice")
        aliceClient.handleFrame(textFrame(envelope, "m1"))
        // A delivered text is reported as "sender: text (message id)".
        assertEquals(listOf("${bob.id}: hello alice (m1)"), events.texts)

        // The identical frame with the same id must give a replay notice and no second text.
        aliceClient.handleFrame(textFrame(envelope, "m1"))
        assertTrue(events.notices.last().startsWith("Replay of an encrypted message from ${bob.id}"))

        val tampered = NoidE2ee(bob).encryptText(alice.id, alice.e2eePublicKey, "second")
        val ciphertext = tampered.getString("ciphertext")
        // Swapping the first base64 character between A and B always changes the ciphertext, even
        // when it starts with A.
        tampered.put("ciphertext", (if (ciphertext[0] == 'A') "B" else "A") + ciphertext.substring(1))
        aliceClient.handleFrame(textFrame(tampered, "m2"))
        assertTrue(events.notices.last().startsWith("Could not decrypt message from ${bob.id}"))
        assertEquals(1, events.texts.size)
        aliceClient.close()
    }

    @Test
    fun audioFramesDecryptOnlyUnchangedAndForTheirReceiver() {
        val pcm = ByteArray(320) { it.toByte() }
        val packet = NoidE2ee(bob).encryptAudio(alice.id, alice.e2eePublicKey, 7L, pcm)
        // 320 bytes of PCM become 359 bytes, so each audio packet adds 39 bytes.
        assertEquals(359, packet.size)
        val (sequence, decrypted) = NoidE2ee(alice).decryptAudio(bob.id, bob.e2eePublicKey, packet)
        assertEquals(7L, sequence)
        assertArrayEquals(pcm, decrypted)

        // A packet with byte 10 changed to 8 must fail to decrypt instead of returning altered
        // audio.
        val resequenced = packet.copyOf().also { it[10] = 8 }
        assertTrue(runCatching { NoidE2ee(alice).decryptAudio(bob.id, bob.e2eePublicKey, resequenced) }.isFailure)
        // Bob's own copy cannot be read back as if Alice had sent it: each direction has its own key.
        assertTrue(runCatching { NoidE2ee(bob).decryptAudio(alice.id, alice.e2eePublicKey, packet) }.isFailure)
        aliceClient.close()
    }
}
