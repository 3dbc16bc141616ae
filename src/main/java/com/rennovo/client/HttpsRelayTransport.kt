/*
 * Carries NOID frames to and from one relay host by POSTing JSON batches over HTTPS. run registers
 * with a first frame, keeps the issued session token, and then runs a long-poll receive loop and a
 * batched send loop together until both end. Its finally block resets all shared state. send only
 * queues a copy and wakes the send loop through a conflated channel, so it works only while run is
 * active. Every request goes through exchange, which tracks its open connection so that close can
 * disconnect it and end a blocked read.
 */
package com.rennovo.client

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Exchanges NOID frames with the public relay over HTTPS long-polling. */
internal class HttpsRelayTransport(
    endpoint: String,
    private val identityProvider: () -> NoidIdentity,
    private val onFrame: (ByteArray) -> Unit
) {
    private val endpointUrl = URL(endpoint)
    private val outgoing = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Conflated, so many send calls made before the loop wakes collapse into one signal, and the
     * loop then drains the whole queue.
     */
    private val sendSignal = Channel<Unit>(Channel.CONFLATED)
    /**
     * Holds the connections now in flight so close and run's cleanup can disconnect them from
     * another thread.
     */
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    @Volatile
    private var active = false
    @Volatile
    private var sessionToken: String = ""

    init {
        // Both checks run at construction, so a wrong scheme or host throws
        // IllegalArgumentException before any request is made.
        require(endpointUrl.protocol.equals("https", ignoreCase = true)) {
            "NOID public relay must use HTTPS"
        }
        require(endpointUrl.host.equals(PUBLIC_RELAY_HOST, ignoreCase = true)) {
            "NOID relay host is not trusted"
        }
    }

    fun isActive(): Boolean = active

    suspend fun run(registerFrame: ByteArray) {
        check(!active) { "HTTPS relay is already active" }
        active = true
        try {
            // The register frame goes out with receive true, so this one response both carries the
            // token and may carry frames, which are delivered before the loops start.
            val response = exchange(listOf(registerFrame), waitMs = 0, receive = true)
            sessionToken = response.optString("session_token")
            if (sessionToken.isBlank()) {
                throw IllegalStateException("NOID relay did not issue a session token")
            }
            deliver(response)
            coroutineScope {
                val receiver = launch { receiveLoop() }
                val sender = launch { sendLoop() }
                // If either loop throws, coroutineScope cancels the other and rethrows, and the
                // finally block still runs.
                joinAll(receiver, sender)
            }
        } finally {
            // Clearing active first makes any loop still running exit, and clearing the token
            // means the next run must register again.
            active = false
            connections.forEach { connection -> runCatching { connection.disconnect() } }
            connections.clear()
            outgoing.clear()
            sessionToken = ""
        }
    }

    fun send(payload: ByteArray) {
        check(active) { "Not connected to the NOID network" }
        // Accepted sizes run from 1 to 262144 bytes (256 * 1024), the same bounds deliver applies
        // to incoming frames.
        if (payload.isEmpty() || payload.size > MAX_FRAME_BYTES) {
            throw IllegalStateException("Invalid NOID relay frame")
        }
        if (outgoing.size >= MAX_PENDING_FRAMES) {
            throw IllegalStateException("NOID network send queue is full")
        }
        // The copy keeps later changes to the caller's array out of the queued frame.
        outgoing.add(payload.copyOf())
        sendSignal.trySend(Unit)
    }

    fun close() {
        active = false
        // The signal wakes sendLoop if it is waiting, so it sees active false and breaks, and
        // disconnecting aborts any blocked long-poll.
        sendSignal.trySend(Unit)
        connections.forEach { connection -> runCatching { connection.disconnect() } }
    }

    private suspend fun receiveLoop() {
        // This loop exits only when close(), run's cleanup or a failed exchange clears active, or
        // when an exception ends it.
        while (active) {
            try {
                deliver(exchange(frames = emptyList(), waitMs = LONG_POLL_MS, receive = true))
            } catch (error: CancellationException) {
                break
            } catch (error: Exception) {
                // A failure while still active propagates to run and ends the session, but after
                // close it is expected and only stops the loop.
                if (active) throw error
                break
            }
        }
    }

    private suspend fun sendLoop() {
        while (active) {
            sendSignal.receive()
            if (!active) break
            // This 60 ms pause lets further send calls join the same batch.
            delay(SEND_BATCH_MS)
            do {
                // Takes at most 256 frames, and return@repeat only skips one iteration. For
                // example, with 300 frames queued the first batch holds 256 and the do-while
                // repeats for the last 44.
                val batch = buildList {
                    repeat(MAX_BATCH_FRAMES) {
                        outgoing.poll()?.let { add(it) } ?: return@repeat
                    }
                }
                if (batch.isNotEmpty()) {
                    try {
                        exchange(batch, waitMs = 0, receive = false)
                    } catch (error: Exception) {
                        // As in receiveLoop, a failure after close() is expected and ends the loop.
                        if (active) throw error
                        break
                    }
                }
            } while (active && outgoing.isNotEmpty())
        }
    }

    private fun deliver(response: JSONObject) {
        val frames = response.optJSONArray("frames") ?: JSONArray()
        for (index in 0 until frames.length()) {
            // Each entry is base64-decoded and must fall within the same size bounds as send, or
            // the whole response fails.
            val payload = Base64.decode(frames.optString(index), Base64.DEFAULT)
            if (payload.isEmpty() || payload.size > MAX_FRAME_BYTES) {
                throw IllegalStateException("NOID relay returned an invalid frame")
            }
            onFrame(payload)
        }
    }

    private fun exchange(
        frames: List<ByteArray>,
        waitMs: Int,
        receive: Boolean
    ): JSONObject {
        check(active) { "HTTPS relay is closed" }
        // The identity is read again for each request, so a change applies from the next request
        // on.
        val identity = identityProvider()
        val encodedFrames = JSONArray().apply {
            frames.forEach { frame -> put(Base64.encodeToString(frame, Base64.NO_WRAP)) }
        }
        val body = JSONObject()
            .put("version", PROTOCOL_VERSION)
            .put("id", identity.id)
            .put("client_platform", "android")
            .put("wait_ms", waitMs)
            .put("receive", receive)
            .put("frames", encodedFrames)
        // The token is left out until registration has issued one.
        sessionToken.takeIf(String::isNotBlank)?.let { body.put("session_token", it) }
        val encodedBody = body.toString().toByteArray(StandardCharsets.UTF_8)

        val connection = (endpointUrl.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doInput = true
            doOutput = true
            useCaches = false
            // With redirects off, a 3xx reply is a non-2xx status and fails the check below.
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("User-Agent", "NOID-Android/1.2.11+https")
            setFixedLengthStreamingMode(encodedBody.size)
        }
        connections.add(connection)
        try {
            connection.outputStream.use { output -> output.write(encodedBody) }
            val statusCode = connection.responseCode
            // errorStream can be null, so the safe calls yield empty text, and JSON parsing then
            // fails with the status in the message.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            val response = try {
                JSONObject(responseText)
            } catch (_: Throwable) {
                throw IllegalStateException("NOID relay returned an invalid HTTP $statusCode response")
            }
            // Success needs both a 2xx status and "ok": true, and the relay's error text is
            // reported when present.
            if (statusCode !in 200..299 || !response.optBoolean("ok")) {
                val relayError = response.optString("error").ifBlank { "NOID relay HTTP $statusCode" }
                throw IllegalStateException(relayError)
            }
            return response
        } finally {
            // Runs whether the exchange returned or threw, so the set never keeps finished
            // connections.
            connections.remove(connection)
            connection.disconnect()
        }
    }

    private companion object {
        const val PUBLIC_RELAY_HOST = "relay.noid.example"
        const val PROTOCOL_VERSION = 1
        const val MAX_FRAME_BYTES = 256 * 1024
        const val MAX_PENDING_FRAMES = 1500
        const val MAX_BATCH_FRAMES = 256
        const val LONG_POLL_MS = 15_000
        const val SEND_BATCH_MS = 60L
        const val CONNECT_TIMEOUT_MS = 8_000
        /**
         * At 25 s this exceeds the 15 s long-poll wait, leaving 10 s for the reply to arrive.
         */
        const val READ_TIMEOUT_MS = 25_000
    }
}
