/*
 * Finds the newest published Android build and decides whether it differs from the one installed.
 * fetchLatestRelease first downloads and validates a JSON manifest on the IO dispatcher; if that
 * fails in any way, it scans the release HTML page for APK links and keeps the highest version.
 * Download links are resolved against the release page and must be HTTPS on the release host, and
 * each fetched page is checked the same way after redirects. isUpdateAvailable and
 * isExactInstalledBuild compare the result with the installed version, version code, build
 * revision and APK hash, which installedApkSha256 computes off the calling thread.
 */
package com.rennovo.client

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AndroidUpdateChecker {
    private const val RELEASE_PAGE_URL = "https://www.release-host.example/"
    private const val RELEASE_MANIFEST_URL = "https://www.release-host.example/downloads/noid-android-release.json"

    /**
     * Group 1 is the host-relative path and group 2 the dotted version, and the host prefix is
     * optional so relative links also match; "/downloads/NOID-Android-v1.2.10.apk" yields version
     * "1.2.10".
     */
    private val apkPattern = Regex(
        """(?:https://www\.release-host\.example)?(/downloads/NOID-Android-v([0-9]+(?:\.[0-9]+)*)\.apk)""",
        RegexOption.IGNORE_CASE
    )
    private val buildRevisionPattern = Regex("""[0-9a-f]{12,64}""")
    private val sha256Pattern = Regex("""[0-9a-f]{64}""")

    suspend fun fetchLatestRelease(): AndroidRelease = withContext(Dispatchers.IO) {
        // Any exception, including a network failure or the null-manifest throw below, sends
        // control to the page-scraping fallback.
        runCatching {
            parseReleaseManifest(downloadText(RELEASE_MANIFEST_URL, "application/json"))
                ?: throw IllegalStateException("The NOID release manifest is invalid")
        }.getOrElse {
            // Fall back to scanning the release page when the manifest cannot be used.
            parseLatestRelease(downloadText(RELEASE_PAGE_URL, "text/html"))
                ?: throw IllegalStateException("The latest NOID Android release was not found")
        }
    }

    suspend fun installedApkSha256(apkPath: String): String =
        withContext(Dispatchers.IO) { sha256(File(apkPath)) }

    fun isUpdateAvailable(
        latest: AndroidRelease,
        installedVersion: String,
        installedVersionCode: Long,
        installedBuildRevision: String,
        installedApkSha256: String?
    ): Boolean {
        // Identifiers are checked in priority order: version, then version code if the release has
        // one, then hashes if both sides have one, then build revision. For example, equal
        // versions "1.2.10" with release code 12 against installed code 11 report an update.
        val versionOrder = compareVersions(latest.version, installedVersion)
        if (versionOrder != 0) return versionOrder > 0

        latest.versionCode?.let { latestVersionCode ->
            val versionCodeOrder = latestVersionCode.compareTo(installedVersionCode)
            if (versionCodeOrder != 0) return versionCodeOrder > 0
        }

        if (!latest.sha256.isNullOrBlank() && !installedApkSha256.isNullOrBlank()) {
            return !latest.sha256.equals(installedApkSha256, ignoreCase = true)
        }

        // With no hash pair to compare, a release without a build revision never counts as newer,
        // while any revision mismatch does.
        return !latest.buildRevision.isNullOrBlank() &&
            !latest.buildRevision.equals(installedBuildRevision, ignoreCase = true)
    }

    fun isExactInstalledBuild(
        latest: AndroidRelease,
        installedVersion: String,
        installedVersionCode: Long,
        installedBuildRevision: String,
        installedApkSha256: String?
    ): Boolean {
        // Every identifier must match and the release must carry a full build identity, so scraped
        // releases fail this check whenever that identity is absent.
        return latest.hasExactBuildIdentity &&
            compareVersions(latest.version, installedVersion) == 0 &&
            latest.versionCode == installedVersionCode &&
            latest.buildRevision.equals(installedBuildRevision, ignoreCase = true) &&
            latest.sha256.equals(installedApkSha256, ignoreCase = true)
    }

    /**
     * A missing key, wrong type, malformed field or untrusted URL throws inside runCatching, so
     * the caller only ever sees null.
     */
    internal fun parseReleaseManifest(document: String): AndroidRelease? {
        return runCatching {
            val data = JSONObject(document)
            val version = data.getString("version").trim()
            val versionCode = data.getLong("versionCode")
            require(versionCode > 0) { "versionCode must be positive" }
            // Revision and hash are lowercased before the pattern checks, so uppercase hex in the
            // manifest is accepted.
            val buildRevision = data.getString("buildRevision").trim().lowercase(Locale.ROOT)
            val sha256 = data.getString("sha256").trim().lowercase(Locale.ROOT)
            // At least two numeric parts are required: "1.2" passes, "1" fails.
            require(version.matches(Regex("""[0-9]+(?:\.[0-9]+)+""")))
            require(buildRevision.matches(buildRevisionPattern))
            require(sha256.matches(sha256Pattern))
            val downloadUrl = trustedDownloadUrl(data.getString("downloadUrl").trim())
            AndroidRelease(
                version = version,
                downloadUrl = downloadUrl,
                versionCode = versionCode,
                buildRevision = buildRevision,
                sha256 = sha256
            )
        }.getOrNull()
    }

    /** Picks the highest APK version linked from the release page. */
    internal fun parseLatestRelease(page: String): AndroidRelease? = apkPattern.findAll(page)
        .map { result ->
            AndroidRelease(
                version = result.groupValues[2],
                downloadUrl = trustedDownloadUrl(result.groupValues[1])
            )
        }
        .maxWithOrNull { left, right -> compareVersions(left.version, right.version) }

    /**
     * Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0"; parts compare numerically,
     * so "1.10" is newer than "1.9".
     */
    internal fun compareVersions(left: String, right: String): Int {
        val leftParts = left.split('.').map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split('.').map { it.toIntOrNull() ?: 0 }

        for (index in 0 until max(leftParts.size, rightParts.size)) {
            val difference = leftParts.getOrElse(index) { 0 }.compareTo(rightParts.getOrElse(index) { 0 })
            if (difference != 0) return difference
        }
        return 0
    }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, giving the 64-character form the manifest
        // hash is compared against.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun downloadText(address: String, accept: String): String {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", accept)
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "NOID-Android/1.2.10+202608250806 Update")
        }

        return try {
            // Reading responseCode sends the request; connection.url is checked afterwards because
            // it then holds the final URL after any redirect.
            val status = connection.responseCode
            check(status in 200..299) { "Update service returned HTTP $status" }
            requireTrustedUrl(connection.url)
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally {
            // Runs even when the status or host check throws, so the connection is always
            // released.
            connection.disconnect()
        }
    }

    private fun trustedDownloadUrl(value: String): String {
        // Relative paths such as "/downloads/..." resolve onto the release host, while absolute
        // values keep their own host and are rejected unless it is the release host.
        val resolved = URL(URL(RELEASE_PAGE_URL), value)
        requireTrustedUrl(resolved)
        return resolved.toString()
    }

    private fun requireTrustedUrl(url: URL) {
        require(url.protocol.equals("https", ignoreCase = true)) { "NOID updates require HTTPS" }
        require(url.host.equals("www.release-host.example", ignoreCase = true)) {
            "NOID updates must be downloaded from www.release-host.example"
        }
    }
}
