/*
 * Records what a NoidClient reports into lists that tests poll, and adds two helpers: one builds a
 * second identity with a fresh X25519 key pair, and awaitThat waits for a condition. The lists are
 * CopyOnWriteArrayList, so a test can read them inside awaitThat while other threads append.
 * awaitThat runs the Robolectric main looper between checks, so work posted to the main thread can
 * move the condition forward.
 */
package com.rennovo.client

import android.os.Looper
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Test helper: records what a NoidClient reports. */
class RecordingListener : NoidClientListener {
    /**
     * Copy-on-write lists allow iteration while other threads append, without
     * ConcurrentModificationException.
     */
    val texts = CopyOnWriteArrayList<String>()
    val notices = CopyOnWriteArrayList<String>()
    val states = CopyOnWriteArrayList<ConnectionState>()
    val statuses = CopyOnWriteArrayList<String>()
    val calls = CopyOnWriteArrayList<String>()
    val nearby = CopyOnWriteArrayList<String>()

    override fun onConnectionChanged(state: ConnectionState) { states += state }
    override fun onRegistered(id: String) = Unit
    override fun onIdentityChangeResult(newId: String?, error: String?) = Unit
    override fun onAccountDeletionResult(success: Boolean, error: String?) = Unit
    /**
     * With an empty peer, trim drops the trailing space, leaving only the state's name.
     */
    override fun onCallChanged(state: CallState, peer: String) { calls += "$state $peer".trim() }
    override fun onIncomingCall(caller: String) = Unit
    override fun onNearbyUserFound(id: String) { nearby += id }
    /**
     * Mating tokens share the nearby list, with a "token " prefix, so found users and tokens keep
     * one arrival order.
     */
    override fun onMatingCallStarted(token: String, expiresIn: Int) { nearby += "token $token" }
    override fun onPresenceChanged(statuses: Map<String, RecipientPresence>) = Unit
    /**
     * Recorded as "sender: text (messageId)", so tests match a prefix when they cannot know the
     * id.
     */
    override fun onTextReceived(sender: String, text: String, messageId: String) { texts += "$sender: $text ($messageId)" }
    override fun onTextStatus(messageId: String, sender: String, status: String) { statuses += "$messageId $status" }
    override fun onNotice(message: String, isError: Boolean) { notices += message }
    override fun onVoiceChanged(enabled: Boolean) = Unit
}

/** An identity of the shape IdentityStore makes, for a second phone in the same test. */
fun testIdentity(id: String): NoidIdentity {
    // A new random key on every call. The secret depends only on the id, so two calls with one id
    // share a secret but not a key.
    val key = X25519PrivateKeyParameters(SecureRandom())
    val encoder = Base64.getEncoder()
    // The private and public keys are Base64 of BouncyCastle's raw encodings, 32 bytes each for
    // X25519.
    return NoidIdentity(id, "secret-$id", encoder.encodeToString(key.encoded), encoder.encodeToString(key.generatePublicKey().encoded))
}

/** Waits up to 20 s for the condition, running the main looper meanwhile. */
fun awaitThat(what: String, condition: () -> Boolean) {
    // A wall-clock deadline of 20 000 ms from the first call.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // fail throws an AssertionError, which ends the loop and the test.
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        // Runs every task queued on the paused main looper. Without it, a condition that needs
        // main-thread work would never turn true.
        shadowOf(Looper.getMainLooper()).idle()
        // The 20 ms pause gives other threads time, so the condition is checked at most about a
        // thousand times.
        Thread.sleep(20)
    }
}
