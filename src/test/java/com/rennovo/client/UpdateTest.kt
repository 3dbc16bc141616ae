/*
 * Tests the update flow on the Settings page against ReleaseHostStandIn, served by the rule's
 * server. openSettings sets up the release host, gives the installed app the certificate the
 * update is signed with, and opens Settings, which runs the check. Tests then press through
 * Download and Install. nextIntent waits for the activity the app starts and takes it off
 * Robolectric's queue.
 */
package com.rennovo.client

import android.content.Intent
import android.provider.Settings
import java.io.File
import com.rennovo.client.stubs.ReleaseHostStandIn
import com.rennovo.client.stubs.installAppSigner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class UpdateTest {
    @get:Rule
    val screen = AppScreenRule()

    /** Serves the release host as configured, then opens Settings, which checks it. */
    private fun openSettings(configure: ReleaseHostStandIn.() -> Unit = {}): ReleaseHostStandIn {
        // configure runs after the constructor has registered the routes. The manifest handler
        // reads the fields on each request, so changes apply, but the APK stays at the path for
        // the version set at construction.
        val releaseHost = ReleaseHostStandIn(screen.server).apply(configure)
        // Done before Settings opens, so the check already sees an installed app signed like the
        // update.
        installAppSigner(screen.app, ReleaseHostStandIn.signerCertificate)
        screen.tab(AppPage.MORE)
        screen.click("Settings")
        return releaseHost
    }

    private fun nextIntent(): Intent {
        screen.await { shadowOf(screen.app).peekNextStartedActivity() != null }
        return shadowOf(screen.app).nextStartedActivity
    }

    @Test
    fun newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        val releaseHost = openSettings()
        // The host offers 1.2.12 (versionCode 14) against the installed 1.2.11.
        screen.showsText("NOID 1.2.12 is available (installed: 1.2.11).")
        screen.press("Download")
        screen.showsText("NOID 1.2.12 is downloaded and verified.")
        screen.press("Install update")
        // Installs cannot be requested yet, so the first press must lead to the unknown-sources
        // settings screen instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextIntent().action)

        // Once installs are allowed, the same press must hand the APK to the installer.
        shadowOf(screen.app.packageManager).setCanRequestPackageInstalls(true)
        screen.press("Install update")
        val install = nextIntent()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file name carries the first 12 hex characters of the APK's SHA-256, and it is shared
        // through the app's FileProvider authority.
        assertEquals("content://com.rennovo.client.fileprovider/updates/NOID-Android-v1.2.12-" +
            releaseHost.apkSha256.take(12) + ".apk", install.dataString)
    }

    @Test
    fun releaseWhoseHashDoesNotMatchIsRefused() {
        // 64 zeros have the length of a SHA-256 hex string but do not match the served APK, so
        // verification must refuse the download.
        openSettings { advertisedSha256 = "0".repeat(64) }
        screen.showsText("NOID 1.2.12 is available")
        screen.press("Download")
        screen.showsText("The downloaded APK failed its SHA-256 integrity check")
    }

    @Test
    fun unreadableManifestFallsBackToTheReleasePage() {
        // The manifest then answers 404, so the download has no exact build identity to check
        // against.
        openSettings { manifestAvailable = false }
        screen.showsText("NOID 1.2.12 is available")
        screen.press("Download")
        screen.showsText("The update service did not provide an exact build identity.")
    }

    @Test
    fun releaseEqualToTheInstalledBuildIsUpToDate() {
        val installedApk = File(screen.app.applicationInfo.sourceDir)
        openSettings {
            // The hash, version, versionCode and revision all match the installed build, so the
            // check must report no update.
            advertisedSha256 = AndroidUpdateChecker.sha256(installedApk)
            version = "1.2.11"
            versionCode = 13
            buildRevision = BuildConfig.BUILD_REVISION
        }
        screen.showsText("NOID 1.2.11 is up to date")
        // A second check must give the same result.
        screen.press("Check again")
        screen.showsText("NOID 1.2.11 is up to date")
    }
}
