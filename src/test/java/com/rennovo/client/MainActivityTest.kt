package com.rennovo.client

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val screen = AppScreenRule()

    @Test
    fun callToTheTestServiceTypedOnTheKeyboardConnectsAndHangsUp() {
        screen.awaitOnline()
        // The target is entered by clicking on-screen keys, each a node with exactly that text;
        // NOID- is a single key.
        listOf("NOID-", "T", "E", "S", "T", "-", "C", "A", "L", "L").forEach(screen::click)
        screen.button("Call").performClick()
        screen.showsText("Connected to NOID-TEST-CALL")
        // Clicking the In progress node hangs up, which the test confirms by waiting for the call
        // state to return to IDLE.
        screen.click("In progress")
        screen.await { screen.state.callState == CallState.IDLE }
        screen.showsText("Start a private call")
    }

    @Test
    fun textToTheTestServiceAndItsReplyShowInChat() {
        screen.awaitOnline()
        screen.tab(AppPage.CHAT)
        // Fields are found by their label together with a set-text action, so a button with the
        // same word never matches.
        screen.compose.onNode(hasSetTextAction() and hasText("Recipient ID")).performTextInput("NOID-TEST-CALL")
        screen.compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("hello test")
        screen.click("Send")
        screen.showsText("NOID-TEST-CALL received: hello test")
        screen.showsText("Delivered")
    }

    @Test
    fun contactIsAddedWithPresenceAndDeletedAfterConfirming() {
        screen.awaitOnline()
        screen.tab(AppPage.PHONEBOOK)
        screen.click("Add contact")
        // NOID-ABC has only 3 characters after the prefix, so Save shows the 8-character notice.
        // The field keeps that text, so the next lookup finds it by NOID-ABC.
        screen.compose.onNode(hasSetTextAction() and hasText("NOID")).performTextReplacement("NOID-ABC")
        screen.compose.onNode(hasSetTextAction() and hasText("Alias")).performTextReplacement("Ann")
        screen.click("Save")
        screen.showsText("A contact NOID must contain exactly 8 letters or numbers.")
        screen.compose.onNode(hasSetTextAction() and hasText("NOID-ABC")).performTextReplacement("NOID-ABCD1234")
        screen.click("Save")
        screen.showsText("NOID-ABCD1234 • Offline")
        assertEquals(listOf(PhonebookContact("NOID-ABCD1234", "Ann")), screen.state.contacts)

        // The first Delete only asks for confirmation, and Keep leaves the contact in place.
        screen.click("Delete")
        screen.click("Keep")
        screen.showsText("NOID-ABCD1234 • Offline")
        screen.click("Delete")
        // With the confirmation open there are two Delete nodes; the second one confirms the
        // removal.
        screen.compose.onAllNodesWithText("Delete")[1].performClick()
        screen.showsText("Removed Ann from your phonebook.")
        assertTrue(screen.state.contacts.isEmpty())
    }

    @Test
    fun callTargetMistakesShowTheirNotice() {
        screen.awaitOnline()
        screen.button("Call").performClick()
        screen.showsText("Enter the NOID you want to contact.")
        // The model is given the phone's own id directly to reach the self-call notice.
        screen.model.updateTarget(screen.state.identityId)
        screen.button("Call").performClick()
        screen.showsText("Choose a NOID other than your own.")
    }

    @Test
    fun acceptedIncomingCallCarriesEncryptedVoiceBothWays() {
        screen.awaitOnline()
        val played = CopyOnWriteArrayList<ByteArray>()
        // Stores a copy of every buffer the app writes to audio output.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.copyOf() }
        val events = RecordingListener()
        val (bob, bobPhone) = screen.phone("NOID-BOB00001", events)
        bobPhone.call(screen.state.identityId)
        screen.showsText("${bob.id} is calling you.")
        screen.click("Accept")
        screen.showsText("Connected to ${bob.id}")
        // Bob's side must also report the call connected before he turns voice on.
        screen.await { events.calls.contains("CONNECTED ${screen.state.identityId}") }
        bobPhone.setVoiceEnabled(true)
        screen.await { screen.state.voiceEnabled }

        // One frame with a recognisable pattern is queued 50 times so the microphone keeps
        // delivering it. The test passes once one played buffer matches it byte for byte, meaning
        // the voice crossed the encrypted call unchanged.
        val spoken = ByteArray(AudioEngine.FRAME_BYTES) { (it * 7).toByte() }
        repeat(50) { screen.microphone.put(spoken) }
        screen.await { played.any { it.contentEquals(spoken) } }
    }

    @Test
    fun nearbyMatingCallTokenHeardInTheMicrophoneIsAnswered() {
        screen.awaitOnline()
        screen.tab(AppPage.PHONEBOOK)
        screen.compose.onNode(isToggleable()).performClick()
        screen.await { screen.state.nearbyDiscoveryEnabled }
        val events = RecordingListener()
        val (bob, bobPhone) = screen.phone("NOID-BOB00002", events)
        bobPhone.startMatingCall()
        screen.await { events.nearby.any { it.startsWith("token ") } }
        val token = events.nearby.first { it.startsWith("token ") }.removePrefix("token ")
        // Bob's token is rendered to PCM and queued in 640-byte chunks. Each microphone read takes
        // at most the requested size and hears silence whenever the queue is empty.
        MatingCallCodec.render(token).toList().chunked(640).forEach { screen.microphone.put(it.toByteArray()) }
        screen.showsText("Nearby: ${bob.id}")
        // The app answers by sending its own id, which shows up in Bob's nearby events.
        screen.await { events.nearby.contains(screen.state.identityId) }
    }
}
