/*
 * Runs the view model and extra NoidClient phones against the in-JVM HTTPS relay, which each test
 * instance starts on port 443. onlineApp gets the app's view model from a ViewModelStore the test
 * owns and waits until it is online. phone builds further clients and records them in phones.
 * tearDown clears the view models, closes every phone and then the server, which ends any poll
 * still held.
 */
package com.rennovo.client

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.rennovo.client.stubs.StandInServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    /**
     * One server per test instance. It binds port 443, so the previous test's tearDown must have
     * closed its server before this one starts.
     */
    private val server = StandInServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A store the test owns, so clear() in tearDown ends the view model without an activity.
     */
    private val owners = ViewModelStore()
    private val phones = mutableListOf<NoidClient>()

    @After
    fun tearDown() {
        // View models and phones are closed before the server, so their connections end while it
        // still answers.
        owners.clear()
        phones.forEach { it.close() }
        server.close()
    }

    /** The app's view model, which connects to the saved relay by itself. */
    private fun onlineApp(): NoidViewModel {
        // AndroidViewModelFactory passes the application to NoidViewModel.
        val model = ViewModelProvider(owners, ViewModelProvider.AndroidViewModelFactory(app))[NoidViewModel::class.java]
        awaitThat("the app online") { model.state.value.connectionState == ConnectionState.ONLINE }
        return model
    }

    private fun phone(identity: NoidIdentity, events: RecordingListener): NoidClient {
        val store = IdentityStore(app)
        // The client is added to phones before connect, so tearDown closes it even if connecting
        // throws.
        return NoidClient(identity, store, store.deviceMetadata(), AudioEngine(app), events).also {
            phones += it
            it.connect("relay.noid.example", 443)
        }
    }

    @Test
    fun twoIdentitiesExchangeEncryptedTextsWithReceipts() {
        val model = onlineApp()
        model.onAppForegroundChanged(true)
        val aliceId = model.state.value.identityId
        val bob = testIdentity("NOID-BOB00001")
        val bobEvents = RecordingListener()
        val bobPhone = phone(bob, bobEvents)
        awaitThat("Bob online") { ConnectionState.ONLINE in bobEvents.states }

        model.updateTarget(bob.id)
        model.updateMessage("hello bob")
        model.sendMessage()
        // The message id is made by the app, so only the prefix up to "(" is matched.
        awaitThat("Bob's text") { bobEvents.texts.any { it.startsWith("$aliceId: hello bob (") } }
        val sent = model.state.value.messages.single { it.outgoing }
        // DELIVERED comes from the relay: when Bob's poll takes the text, the frame's onTaken
        // sends Alice a kept "delivered" status.
        awaitThat("delivered") { model.state.value.messages.single { it.outgoing }.deliveryStatus == MessageDeliveryStatus.DELIVERED }
        // The read receipt must carry the id the message was sent under, which the relay forwards
        // to Alice as a text_status.
        bobPhone.markTextRead(aliceId, sent.networkId!!)
        awaitThat("read") { model.state.value.messages.single { it.outgoing }.deliveryStatus == MessageDeliveryStatus.READ }

        // With Bob's conversation visible, his text must arrive already read, and the app must
        // send him a read receipt.
        model.onConversationVisible(bob.id)
        bobPhone.sendText(aliceId, "hello alice", "bob-1")
        awaitThat("Alice's text") { model.state.value.messages.any { it.peerId == bob.id && it.text == "hello alice" && !it.unread } }
        // "sent" is the relay's direct reply, "delivered" comes when Alice's session takes the
        // text, and "read" comes from the app.
        awaitThat("Bob's receipts") { bobEvents.statuses.containsAll(listOf("bob-1 sent", "bob-1 delivered", "bob-1 read")) }
    }

    @Test
    fun aWrongSecretIsRefused() {
        val alice = onlineApp().state.value.identityId
        val events = RecordingListener()
        // The same id as the app with the secret "secret-<id>". The relay answers a secret
        // mismatch with a failed register_result and forgets that session once the result is
        // taken.
        phone(testIdentity(alice), events)
        awaitThat("the refusal") { events.notices.any { it.startsWith("Registration failed: Wrong secret") } }
        awaitThat("offline") { events.states.last() == ConnectionState.OFFLINE }
        assertTrue(ConnectionState.ONLINE !in events.states)
        // A refused register returns before touching the relay's online map, so the app's session
        // stays online.
        assertTrue(server.relay.isOnline(alice))
    }

    @Test
    fun closingWhileAFrameWaitsEndsTheTransportQuietly() {
        val frames = CopyOnWriteArrayList<ByteArray>()
        val identity = testIdentity("NOID-CLOSE001")
        val transport = HttpsRelayTransport("https://relay.noid.example/noid-relay.php", { identity }) { frames += it }
        // The leading J is the JSON frame marker that the relay checks as each frame's first byte.
        val register = "J" + JSONObject().put("type", "register").put("id", identity.id).put("secret", identity.secret)
        // runCatching inside the future turns any exception from run into a Result value, which
        // the final assertion inspects.
        val run = CompletableFuture.supplyAsync { runCatching { runBlocking(Dispatchers.IO) { transport.run(register.toByteArray()) } } }
        awaitThat("registration") { frames.isNotEmpty() }
        // The loops start and wait; then the close comes inside the send batching pause, with the
        // frame still queued.
        Thread.sleep(200)
        transport.send("J{\"type\":\"ping\"}".toByteArray())
        Thread.sleep(20)
        transport.close()
        // get waits at most 20 s. A transport that never returns fails with a TimeoutException;
        // one that throws on close fails the equality.
        assertEquals(null, run.get(20, TimeUnit.SECONDS).exceptionOrNull())
    }

    @Test
    fun aDroppedSessionIsNoticedAndReconnected() {
        val events = RecordingListener()
        phone(testIdentity("NOID-DROP0001"), events)
        awaitThat("online") { ConnectionState.ONLINE in events.states }
        // Every session is forgotten at once: held polls answer "Session closed", and later
        // requests get "Unknown session".
        server.relay.dropSessions()
        awaitThat("the notice") { events.notices.any { it.startsWith("Disconnected:") } }
        // Two ONLINE reports: the first connection and the reconnection after the drop.
        awaitThat("online again") { events.states.count { it == ConnectionState.ONLINE } == 2 }
        // The reconnected client registers a new session under the same id.
        assertTrue(server.relay.isOnline("NOID-DROP0001"))
    }
}
