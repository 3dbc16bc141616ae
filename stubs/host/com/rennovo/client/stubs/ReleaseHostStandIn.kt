// Stand-in for the app's release host (https://www.release-host.example), which cannot be reached
// from this machine. It is served by StandInServer, inside the JVM of the tests and of the app's
// start runner. The APK it offers is a real, newer build of the app's manifest that build/android.sh
// makes and signs in target/update/. It is not part of the app.
package com.rennovo.client.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class ReleaseHostStandIn(server: StandInServer, private val apk: File = updateApk) {
    /** false: the manifest answers 404, so the app falls back to the release page. */
    @Volatile var manifestAvailable = true
    /** null: the manifest advertises the APK's real SHA-256; a test may set a wrong one. */
    @Volatile var advertisedSha256: String? = null
    @Volatile var version = "1.2.12"
    @Volatile var versionCode = 14L
    @Volatile var buildRevision = "5eed1e55c0de12"

    /** The SHA-256 of the served APK, in lowercase hex. */
    val apkSha256: String by lazy {
        MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    }

    init {
        require(apk.isFile) { "No update APK at $apk (build/android.sh makes it)" }
        server.route(HOST, MANIFEST_PATH) { exchange ->
            if (!manifestAvailable) send(exchange, 404, "application/json", """{"error":"Not found"}""".toByteArray())
            else send(exchange, 200, "application/json; charset=utf-8", JSONObject()
                .put("version", version).put("versionCode", versionCode).put("buildRevision", buildRevision)
                .put("sha256", advertisedSha256 ?: apkSha256)
                .put("downloadUrl", "https://$HOST${apkPath(version)}")
                .toString().toByteArray())
        }
        server.route(HOST, "/") { exchange ->
            val link = """<a href="${apkPath(version)}">NOID-Android-v$version.apk</a>"""
            send(exchange, 200, "text/html; charset=utf-8", "<html><body>$link</body></html>".toByteArray())
        }
        // The APK's path follows the version set at construction; a later change moves only the links.
        server.route(HOST, apkPath(version)) { exchange ->
            send(exchange, 200, "application/vnd.android.package-archive", apk.readBytes())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val HOST = "www.release-host.example"
        const val MANIFEST_PATH = "/downloads/noid-android-release.json"
        fun apkPath(version: String) = "/downloads/NOID-Android-v$version.apk"

        /** Where build/android.sh puts the update; -Dnoid.update.dir overrides it. */
        val updateDir: File get() = File(System.getProperty("noid.update.dir") ?: "target/update").absoluteFile
        /** The signed update APK. */
        val updateApk: File get() = File(updateDir, "NOID-Android-v1.2.12.apk")
        /** The DER certificate the update is signed with, which the installed app must also carry. */
        val signerCertificate: ByteArray get() = File(updateDir, "signer.der").readBytes()
    }
}
