package com.rennovo.client

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.rennovo.client.stubs.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Test helper: the relay stand-in, then MainActivity as the app starts it, with the microphone
 * allowed and fed from [microphone] (silence when it is empty).
 */
class AppScreenRule : TestRule {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var server: StandInServer
    val compose = createAndroidComposeRule<MainActivity>()
    val microphone = LinkedBlockingQueue<ByteArray>()
    val phones = mutableListOf<NoidClient>()

    /**
     * As the outer rule, this runs before MainActivity is launched and after it is closed. The app
     * therefore finds the relay, the permission and the microphone source in place.
     */
    private val host = object : ExternalResource() {
        override fun before() {
            // androidx keeps its view model factory, and with it the first test's Application, in a
            // static; each test here is a fresh process with its own Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            server = StandInServer.start()
            // Granted before the activity starts, so the app never finds the microphone refused.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // The short wait makes the read return silence, the requested size of zero
                    // bytes, rather than block. The reading loop keeps returning to its stop
                    // check.
                    val chunk = microphone.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS) ?: ByteArray(sizeInBytes)
                    // Bytes of a chunk beyond the requested size are dropped, not kept for the
                    // next read.
                    val count = minOf(chunk.size, sizeInBytes)
                    chunk.copyInto(audioData, offsetInBytes, 0, count)
                    return count
                }
            })
        }

        override fun after() {
            // Extra phones are closed before the relay, so none is left connected to a closed
            // server.
            phones.forEach { it.close() }
            ShadowAudioRecord.clearSource()
            server.close()
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(host).around(compose).apply(base, description)

    /**
     * Fetched from the current activity each time, so it is the same model the screen uses.
     */
    val model: NoidViewModel get() = ViewModelProvider(compose.activity)[NoidViewModel::class.java]
    val state: NoidUiState get() = model.state.value

    fun await(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    fun awaitOnline() = await { state.connectionState == ConnectionState.ONLINE }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Clicks a node of a long page, scrolling it into view first; a snackbar may cover it. */
    fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** The page tabs are selectable; buttons with the same word are not. */
    fun tab(page: AppPage) = compose.onNode(hasText(page.label) and isSelectable()).performClick()

    /**
     * Tabs are excluded, so this finds the button even when a tab has the same word.
     */
    fun button(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction() and !isSelectable())

    /**
     * A substring match, so the text may sit inside a longer line.
     */
    fun showsText(text: String) = await { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** A second phone with its own identity, online on the same relay. */
    fun phone(id: String, events: RecordingListener): Pair<NoidIdentity, NoidClient> {
        val identity = testIdentity(id)
        val store = IdentityStore(app)
        val client = NoidClient(identity, store, store.deviceMetadata(), AudioEngine(app), events)
        phones += client
        client.connect("relay.noid.example", 443)
        // Waits on the second phone's own events, not on the screen's state.
        await { ConnectionState.ONLINE in events.states }
        return identity to client
    }
}
