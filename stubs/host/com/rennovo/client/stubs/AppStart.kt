// The app's start on this machine, the way its host runs it: MainActivity launched in Robolectric
// (a phone-sized screen, native graphics) with the relay and release-host stand-ins started first. Not a test and not
// part of the app; run it with the README's start command (-Dtest=AppStart, -Dstart.seconds=N).
package com.rennovo.client.stubs

import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModelProvider
import com.rennovo.client.MainActivity
import com.rennovo.client.NoidViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 20L
        StandInServer.start().use { server ->
            ReleaseHostStandIn(server)
            // The installed app carries the certificate its updates are signed with, as on a device.
            installAppSigner(RuntimeEnvironment.getApplication(), ReleaseHostStandIn.signerCertificate)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val state = ViewModelProvider(activity)[NoidViewModel::class.java].state
            var noticeId = -1L
            var connection = ""
            val end = System.currentTimeMillis() + seconds * 1_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                val now = state.value
                if (now.connectionState.name != connection) {
                    connection = now.connectionState.name
                    println("app: connection $connection as ${now.identityId}")
                }
                if (now.noticeId != noticeId) {
                    noticeId = now.noticeId
                    if (now.notice.isNotBlank()) println("app: notice ${now.notice}")
                }
                Thread.sleep(20)
            }
            val screen = File("target/start-screen.png")
            screen.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("app: screen written to ${screen.absolutePath}")
            controller.pause().stop().destroy()
        }
    }
}
