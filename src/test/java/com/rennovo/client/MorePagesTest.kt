/*
 * Drives the app's Compose screens through the AppScreenRule in screen. Its helpers tab, click,
 * press, showsText and await navigate the app and wait for it. Its state, server.relay and compose
 * members let each test check the view model, what reached the in-JVM relay, and the activity
 * itself. Outgoing intents are read from Robolectric's shadow of the application. A restart is
 * tested by closing the rule's activity scenario and launching a new one.
 */
package com.rennovo.client

import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 411 x 891 dp xhdpi screen, so the on-screen positions that visibleSongs
 * sorts by, and the widths the banner test changes, are the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MorePagesTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own rule, app and
     * relay.
     */
    @get:Rule
    val screen = AppScreenRule()

    /** The catalogue's songs in the order the Music page shows them. */
    private fun visibleSongs(): List<String> = MUSIC_CATALOGUE.map { it.song }
        .flatMap { song -> screen.compose.onAllNodes(hasText(song)).fetchSemanticsNodes().map { song to it.boundsInRoot.top } }
        .sortedBy { it.second }.map { it.first }

    @Test
    fun musicSortsFiltersAndPlaysTheChosenTrack() {
        screen.tab(AppPage.MUSIC)
        // Expected default order: by song name, ignoring case. visibleSongs orders the matching
        // nodes by their top edge, so this compares the real row order.
        val bySong = MUSIC_CATALOGUE.map { it.song }.sortedBy { it.lowercase() }
        assertEquals(bySong, visibleSongs())
        // Clicking the sort header once must show exactly the reverse of the default order.
        screen.click("Song ▲")
        assertEquals(bySong.reversed(), visibleSongs())
        screen.click("Rating")
        // Each visible song is mapped back to its rating with single, which throws if two
        // catalogue entries share a song name. The expected list pins only the ascending ratings,
        // not the order among ties.
        assertEquals(listOf(2, 3, 4, 4, 5, 5), visibleSongs().map { song -> MUSIC_CATALOGUE.single { it.song == song }.rating })

        screen.click("Filter: all")
        // Limited to a node inside a popup, because a "★ 5" text can also appear outside the open
        // filter menu.
        screen.compose.onNode(hasText("★ 5") and hasAnyAncestor(isPopup())).performClick()
        assertEquals(listOf("Boléro", "Clair de Lune"), visibleSongs())

        screen.click("Clair de Lune")
        // The view intent is started after the click is handled, so the test waits until one is
        // recorded. nextStartedActivity then takes it off the shadow's queue.
        screen.await { shadowOf(screen.app).peekNextStartedActivity() != null }
        val intent = shadowOf(screen.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The data string must be the chosen track's own link, not another track's.
        assertEquals("https://www.youtube.com/watch?v=CvFH_6DNRCY", intent.dataString)
    }

    @Test
    fun eachMoreDestinationOpensAndCloses() {
        screen.tab(AppPage.MORE)
        // Even indexes leave through the "‹ More" link and odd ones through the system back press,
        // so both exits are covered once there are two or more destinations. Example: destinations
        // 0, 1, 2 exit by link, back, link.
        MoreDestination.entries.forEachIndexed { index, destination ->
            screen.click(destination.label)
            // The back link appears only on a destination page, so this proves the page opened.
            screen.showsText("‹ More")
            if (index % 2 == 0) {
                screen.click("‹ More")
            } else {
                Espresso.pressBack()
            }
            // Lets navigation settle before checking that the back link is gone.
            screen.compose.waitForIdle()
            screen.compose.onNodeWithText("‹ More").assertDoesNotExist()
        }
    }

    @Test
    fun identityChangeAndAccountDeletionReachTheRelay() {
        // Waiting for the relay first makes oldId a registered identity, so the later check that
        // it went offline means something.
        screen.awaitOnline()
        val oldId = screen.state.identityId
        screen.tab(AppPage.MORE)
        screen.click("Account")
        screen.showsText("Compatibility: Compatible")
        screen.showsText("(API 35)")
        screen.click("Change NOID")
        // The text field is found as the only node with a set-text action; onNode fails if none or
        // several match. Three characters break the 8-character rule, so the error must show.
        screen.compose.onNode(hasSetTextAction()).performTextReplacement("abc")
        screen.click("Request")
        screen.showsText("Your NOID name must contain exactly 8 letters or numbers.")
        screen.click("Change NOID")
        // Lowercase input must come back as NOID-NEWNAME1. On change_id the relay trims and
        // uppercases the id, moves the account and session to it, and drops the old id from its
        // online map.
        screen.compose.onNode(hasSetTextAction()).performTextReplacement("newname1")
        screen.click("Request")
        screen.showsText("Your NOID: NOID-NEWNAME1")
        assertTrue(screen.server.relay.isOnline("NOID-NEWNAME1"))
        // The old id is checked after the rename, so a relay that kept both ids online would fail
        // here.
        assertFalse(screen.server.relay.isOnline(oldId))

        screen.click("‹ More")
        screen.click("Settings")
        screen.press("Delete account")
        screen.click("Delete permanently")
        screen.showsText("This NOID account has been deleted.")
        // The relay forgets the session only when the client takes the deletion result. Checking
        // after the result text is shown lets that happen before the online check.
        assertFalse(screen.server.relay.isOnline("NOID-NEWNAME1"))
    }

    @Test
    fun paperwhiteSurvivesARestart() {
        screen.tab(AppPage.MORE)
        screen.click("Settings")
        screen.press("Paperwhite")
        // The setting must be in the state before the activity closes, or the restart could not
        // read it.
        screen.await { screen.state.paperwhiteTheme }
        // A restart: the activity and its view model are gone, and a new start reads the setting.
        screen.compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { restarted ->
            restarted.onActivity {
                // ViewModelProvider on the new activity gives the view model of that launch, not
                // the closed one's.
                assertTrue(ViewModelProvider(it)[NoidViewModel::class.java].state.value.paperwhiteTheme)
            }
        }
    }

    @Test
    fun bannerLoadsAndReportsToTheRelay() {
        screen.awaitOnline()
        // The app sends these as analytics_event messages, which the relay appends in order to
        // analyticsEvents.
        screen.await { screen.server.relay.analyticsEvents.containsAll(listOf("banner_loaded", "banner_visible")) }
        // The banner's loading text must be gone once the banner has loaded.
        screen.compose.onNodeWithText("Requesting Google test ad…").assertDoesNotExist()
        // Checked without waiting, so session_start must have arrived no later than the banner
        // events.
        assertTrue("session_start" in screen.server.relay.analyticsEvents)

        // A multi-window resize narrows the app without recreating the activity: a new banner shows.
        screen.compose.runOnUiThread {
            // The first child of the content frame is the app's root view. If it spans the screen,
            // about 822 px at 411 dp and xhdpi, it becomes about 411 px.
            val content = screen.compose.activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            content.layoutParams = content.layoutParams.apply { width = content.width / 2 }
        }
        screen.compose.waitForIdle()
        // Exactly two loads: the first banner and one more after the narrowing.
        screen.await { screen.server.relay.analyticsEvents.count { it == "banner_loaded" } == 2 }

        // Moving to CREATED pauses and stops the activity without destroying it, which the app
        // must report as backgrounding and the end of its session.
        screen.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        screen.await { screen.server.relay.analyticsEvents.containsAll(listOf("app_backgrounded", "session_end")) }
    }

    @Test
    fun relayIsDisconnectedAndConnectedFromSettings() {
        screen.awaitOnline()
        screen.tab(AppPage.MORE)
        screen.click("Settings")
        screen.press("Disconnect")
        // Both waits read the view model's connection state, so the status text below is checked
        // only after the relay is reconnected.
        screen.await { screen.state.connectionState == ConnectionState.OFFLINE }
        screen.press("Connect")
        screen.await { screen.state.connectionState == ConnectionState.ONLINE }
        screen.showsText("Status: online")
    }
}
