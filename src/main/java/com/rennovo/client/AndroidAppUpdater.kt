/*
 * Downloads an update APK into the app cache, checks it against the release manifest, and hands it
 * to the system installer. downloadAndVerify runs first: it reuses a cached copy whose hash still
 * matches, or streams into a ".part" file. It then checks the size cap, SHA-256, package name,
 * version name, version code and signing certificates, and renames the file to its final name.
 * launchInstaller comes next and needs install-unknown-apps permission, which
 * installPermissionIntent sends the user to grant. The URL scheme and host are checked both before
 * connecting and after redirects.
 */
package com.rennovo.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AndroidAppUpdater {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    private const val MAX_APK_BYTES = 100L * 1024L * 1024L

    /**
     * The require on hasExactBuildIdentity guarantees sha256 and versionCode are non-null for the
     * rest of the method. The file name joins the version with the first 12 hex digits of the
     * hash, so two builds of one version get different files.
     */
    suspend fun downloadAndVerify(context: Context, release: AndroidRelease): File = withContext(Dispatchers.IO) {
        require(release.hasExactBuildIdentity) { "The update service did not provide an exact build identity. Try again shortly." }
        val expectedHash = requireNotNull(release.sha256).lowercase()
        val updatesDir = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(updatesDir, "NOID-Android-v${release.version}-${expectedHash.take(12)}.apk")
        // A previously downloaded copy is reused only if its hash still matches the manifest.
        if (target.isFile && AndroidUpdateChecker.sha256(target).equals(expectedHash, ignoreCase = true)) {
            // A hash match proves the bytes are the expected ones, but the package and signer
            // checks are repeated before the copy is returned.
            validatePackage(context, target, release)
            return@withContext target
        }

        val partial = File(updatesDir, "${target.name}.part")
        // Clears any partial file left by an earlier failed or interrupted attempt.
        partial.delete()
        val url = URL(release.downloadUrl)
        requireTrustedUrl(url)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; instanceFollowRedirects = true
            connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("Accept", APK_MIME_TYPE)
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "NOID-Android/1.2.10+202608250806 Installer")
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("APK download returned HTTP $status")
            // After responseCode, connection.url is the final URL once redirects have been
            // followed. A redirect to another host or scheme is therefore rejected before any body
            // is read.
            requireTrustedUrl(connection.url)
            val declaredLength = connection.contentLengthLong
            // A length of -1 means the server sent no length. Such downloads are still capped by
            // the byte count in the loop.
            require(declaredLength in -1..MAX_APK_BYTES) { "The APK download is too large" }
            var streamed = 0L
            connection.inputStream.buffered().use { input ->
                FileOutputStream(partial).buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        streamed += read
                        // The count is checked before the write, so the partial file never holds
                        // more than MAX_APK_BYTES.
                        require(streamed <= MAX_APK_BYTES) { "The APK download is too large" }
                        output.write(buffer, 0, read)
                    }
                }
            }
            require(AndroidUpdateChecker.sha256(partial).equals(expectedHash, ignoreCase = true)) {
                "The downloaded APK failed its SHA-256 integrity check"
            }
            validatePackage(context, partial, release)
            // Any old target is removed first so the rename is not blocked by an existing file.
            target.delete()
            if (!partial.renameTo(target)) error("The verified APK could not be prepared")
            target
        } catch (cause: Throwable) {
            // Every failure, including a failed hash or package check, removes the partial file
            // before rethrowing.
            partial.delete(); throw cause
        } finally {
            connection.disconnect()
        }
    }

    fun canInstallPackages(context: Context) = context.packageManager.canRequestPackageInstalls()

    fun installPermissionIntent(context: Context) =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /**
     * The file may vanish from the cache between download and install, hence the isFile check.
     */
    fun launchInstaller(context: Context, apk: File) {
        check(canInstallPackages(context)) {
            "Allow NOID to install unknown apps, then approve the Android update prompt."
        }
        check(apk.isFile) { "The downloaded update is no longer available" }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        // The read grant lets the installer open the content URI. NEW_TASK allows the start from a
        // non-Activity context.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Suppress("DEPRECATION")
    internal fun validatePackage(context: Context, apk: File, release: AndroidRelease) {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val candidate = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw IllegalArgumentException("The update file is not a readable Android APK")
        require(candidate.packageName == context.packageName) { "The update APK belongs to a different application" }
        require((candidate.versionName ?: "") == release.version) { "The APK version does not match the release manifest" }
        require(packageVersionCode(candidate) == release.versionCode) { "The APK version code does not match the release manifest" }
        val installed = pm.getPackageInfo(context.packageName, flags)
        // The update must carry exactly the same signing certificates as the installed app.
        require(packageSigners(candidate) == packageSigners(installed)) {
            "The update APK is not signed by the installed NOID application"
        }
    }

    @Suppress("DEPRECATION")
    private fun packageVersionCode(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        info.longVersionCode else info.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun packageSigners(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            info.signatures ?: emptyArray()
        }
        return signers.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet().also { require(it.isNotEmpty()) { "The APK signing certificate is missing" } }
    }

    /**
     * Only the scheme and host are checked, both ignoring case; the port and path are not checked.
     */
    internal fun requireTrustedUrl(url: URL) {
        require(url.protocol.equals("https", ignoreCase = true)) { "NOID updates require HTTPS" }
        require(url.host.equals("www.release-host.example", ignoreCase = true)) {
            "NOID updates must be downloaded from www.release-host.example"
        }
    }
}
