/*
 * Runs a client for a relay network that carries calls, end-to-end encrypted text and encrypted
 * call audio. connect starts a coroutine that opens either an HTTPS relay transport or a framed
 * socket, sends a register message, then hands each incoming frame to handleFrame, which routes
 * JSON messages by their type field to listener callbacks. Outgoing traffic goes through sendJson
 * or sendAudio to writeFrame, which serialises writes under outputLock. A generation counter
 * guarded by stateLock tags each connection attempt; loops, send failures and reconnects compare
 * their token with it, so work left over from a replaced connection stops. Peer keys are pinned
 * through rememberPeerKey before calls, texts or audio are accepted, and a lost connection
 * schedules a reconnect with growing delay unless manualDisconnect is set.
 */
package com.rennovo.client

import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The identity passed in only seeds the mutable identity field; change_id_result later replaces it
 * and rebuilds the E2EE helper from it.
 */
class NoidClient(
    identity: NoidIdentity,
    private val identityStore: IdentityStore,
    private val deviceMetadata: DeviceMetadata,
    private val audioEngine: AudioEngine,
    private val listener: NoidClientListener,
) {
    /**
     * SupervisorJob keeps one failed child coroutine, such as a single send, from cancelling the
     * others. Dispatchers.IO suits the blocking socket reads and writes, and close cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * stateLock guards the generation, registration flag and the pending queues; outputLock only
     * serialises frame writes, so bytes from two frames never interleave.
     */
    private val stateLock = Any()
    private val outputLock = Any()

    @Volatile private var identity = identity
    /**
     * Rebuilt whenever identity changes, so encryption always uses the current identity.
     */
    @Volatile private var e2ee = NoidE2ee(identity)
    @Volatile internal var socket: Socket? = null
    @Volatile internal var httpTransport: HttpsRelayTransport? = null
    @Volatile private var output: DataOutputStream? = null
    /**
     * Bumped on every connect, loss and close; coroutines hold the value they started with as a
     * token and stop once it no longer matches.
     */
    @Volatile internal var generation = 0

    private var heartbeatJob: Job? = null
    /**
     * Starts true, so scheduleReconnect does nothing before the first connect call.
     */
    @Volatile internal var manualDisconnect = true
    @Volatile private var connectionInProgress = false
    @Volatile private var voiceEnabled = false
    /**
     * Blank means no call in progress; sendAudio and receiveAudio use it to pick the peer key.
     */
    @Volatile private var connectedPeer = ""
    @Volatile private var pendingCaller = ""
    internal var host: String = ""
    internal var port: Int = 0
    private var reconnectAttempt = 0
    /**
     * Outgoing audio packets are numbered from 0 per call; the receive side starts at -1 so an
     * incoming packet numbered 0 is accepted.
     */
    private var audioSendSequence = 0L
    private var audioReceiveSequence = -1L
    private var registered = false
    /**
     * Zero means no reply has been seen yet, and the heartbeat staleness check is skipped while it
     * is zero.
     */
    private var lastHeartbeatReplyAt = 0L
    /**
     * Seeded from the stored peer keys and filled only by rememberPeerKey. It is a concurrent map
     * because the audio callback and IO coroutines read it without stateLock.
     */
    private val peerPublicKeys = ConcurrentHashMap<String, String>(
        identityStore.savedPeerKeys()
    )
    /**
     * Texts waiting for a recipient's key, kept per recipient in arrival order.
     */
    private val pendingEncryptedText = mutableMapOf<String, ArrayDeque<PendingText>>()
    private val pendingKeyRequests = mutableSetOf<String>()
    /**
     * The most recent envelope nonces per sender, used to refuse replayed texts.
     */
    private val seenTextNonces = mutableMapOf<String, ArrayDeque<String>>()

    private data class PendingText(val messageId: String, val text: String)

    /**
     * Returns silently when a socket or transport already exists or an attempt is starting, so
     * repeated taps start only one connection.
     */
    fun connect(host: String, port: Int) {
        val connectionGeneration: Int
        synchronized(stateLock) {
            if (socket != null || httpTransport != null || connectionInProgress) return
            this.host = PUBLIC_RELAY_HOST
            this.port = PUBLIC_RELAY_PORT
            manualDisconnect = false
            connectionInProgress = true
            // Bumping the generation makes the token of any earlier attempt stale.
            generation += 1
            connectionGeneration = generation
        }
        // Listeners see CONNECTING on the caller's thread before the coroutine starts.
        listener.onConnectionChanged(ConnectionState.CONNECTING)
        scope.launch {
            connectAndRead(PUBLIC_RELAY_HOST, PUBLIC_RELAY_PORT, connectionGeneration)
        }
    }

    /**
     * The flag is set before closing, so the loss handling that the close triggers does not
     * schedule a reconnect. The hangup is sent only during a call, and its failure is ignored.
     */
    fun disconnect() {
        manualDisconnect = true
        scope.launch {
            if (connectedPeer.isNotBlank()) {
                runCatching { writeJson(JSONObject().put("type", "hangup")) }
            }
            closeConnection(notifyOffline = true)
        }
    }

    fun call(target: String) = sendJson(JSONObject().put("type", "call").put("to", target.normalizedNoid()))
    /**
     * Does nothing when there is no pending caller.
     */
    fun acceptCall() {
        val caller = pendingCaller
        if (caller.isNotBlank()) sendJson(JSONObject().put("type", "accept").put("from", caller))
    }
    /**
     * Local call state is cleared right away, without waiting for the relay to confirm.
     */
    fun rejectCall() {
        sendJson(JSONObject().put("type", "reject"))
        pendingCaller = ""
        listener.onIncomingCall("")
        listener.onCallChanged(CallState.IDLE, "")
    }
    fun hangUp() = sendJson(JSONObject().put("type", "hangup"))
    /**
     * Events outside CLIENT_ANALYTICS_EVENTS are dropped, the session id is cut to 64 characters
     * and activeSeconds is clamped to 0..604800; for example -5 becomes 0. Before registration the
     * message is queued under stateLock, at most 100 with the oldest dropped, and a successful
     * register_result flushes the queue.
     */
    fun trackAnalytics(event: String, sessionId: String = "", activeSeconds: Long = 0L) {
        if (!CLIENT_ANALYTICS_EVENTS.contains(event)) return
        val message = JSONObject()
            .put("type", "analytics_event")
            .put("event", event)
            .put("session_id", sessionId.take(64))
            .put("active_seconds", activeSeconds.coerceIn(0L, MAX_ACTIVE_SECONDS))
        val sendNow: Boolean
        synchronized(stateLock) {
            sendNow = registered
            if (!sendNow) {
                if (pendingAnalytics.size >= MAX_PENDING_ANALYTICS) pendingAnalytics.removeFirst()
                pendingAnalytics.addLast(message)
            }
        }
        if (sendNow) sendJson(message)
    }
    fun startMatingCall() = sendJson(JSONObject().put("type", "mating_start"))
    fun stopMatingCall() = sendJson(JSONObject().put("type", "mating_stop"))
    fun respondToMatingCall(token: String) = sendJson(JSONObject().put("type", "mating_response").put("token", token))
    /**
     * Texts to the test id go out unencrypted. With a known key the text is encrypted at once;
     * otherwise it is queued and one key_request per recipient is sent. For example, three texts
     * to a peer with no key produce a single key_request and three queued entries.
     */
    fun sendText(target: String, text: String, messageId: String) {
        val recipient = target.normalizedNoid()
        if (recipient == TEST_CALL_ID) {
            sendJson(JSONObject().put("type", "text").put("to", recipient).put("text", text).put("message_id", messageId))
            return
        }
        val recipientKey = peerPublicKeys[recipient]
        if (recipientKey != null) sendEncryptedText(recipient, recipientKey, text, messageId)
        else synchronized(stateLock) {
            val queue = pendingEncryptedText.getOrPut(recipient) { ArrayDeque() }
            if (queue.size >= MAX_PENDING_TEXTS) queue.removeFirst()
            queue.addLast(PendingText(messageId, text))
            if (recipient !in pendingKeyRequests) {
                pendingKeyRequests.add(recipient)
                sendJson(JSONObject().put("type", "key_request").put("id", recipient))
            }
        }
    }
    /**
     * Nothing is sent when either the sender or the message id is blank.
     */
    fun markTextRead(sender: String, messageId: String) {
        val recipient = sender.normalizedNoid()
        if (recipient.isNotBlank() && messageId.isNotBlank()) {
            sendJson(JSONObject()
                .put("type", "text_status")
                .put("to", recipient)
                .put("message_id", messageId)
                .put("status", "read"))
        }
    }
    /**
     * Ids are normalised, deduplicated, stripped of blanks and the test id, then cut to the first
     * 100. For example " abc" and "ABC" collapse to one entry. The request is sent even when the
     * list ends up empty.
     */
    fun requestPresence(contactIds: Collection<String>) {
        val normalized = contactIds
            .asSequence()
            .map { it.normalizedNoid() }
            .distinct()
            .filter { id ->
                id.isNotBlank() && id != TEST_CALL_ID
            }
            .take(MAX_PRESENCE_IDS)
            .toList()
        sendJson(JSONObject()
            .put("type", "presence_request")
            .put("ids", JSONArray(normalized)))
    }

    /**
     * Sends at most once per 10 s unless force is set, and nothing before registration; the
     * timestamp advances only when a report is sent. Calls at t, t+4 s and t+11 s send at t and
     * t+11 s.
     */
    fun reportActivity(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        val shouldSend = synchronized(stateLock) {
            if (!registered) false
            else if (!force && now - lastActivityReportAt < ACTIVITY_REPORT_INTERVAL_MS) false
            else {
                lastActivityReportAt = now
                true
            }
        }
        if (shouldSend) sendJson(JSONObject().put("type", "activity"))
    }
    /**
     * Only asks the relay; the local identity changes when change_id_result reports ok.
     */
    fun changeIdentity(newId: String) {
        sendJson(JSONObject().put("type", "change_id").put("id", newId.normalizedNoid()))
    }
    fun deleteAccount() = sendJson(JSONObject().put("type", "delete_account"))
    /**
     * Disabling always stops the audio engine. Enabling needs a connected peer other than the test
     * id and does nothing if voice is already on. Every packet the engine captures is passed to
     * sendAudio.
     */
    fun setVoiceEnabled(enabled: Boolean) {
        if (!enabled) {
            stopVoice()
            return
        }
        if (connectedPeer.isBlank()) {
            listener.onNotice("Start or answer a call before enabling voice.")
            return
        }
        if (connectedPeer == TEST_CALL_ID) {
            listener.onNotice("The test answering service does not record microphone audio.")
            return
        }
        if (voiceEnabled) return
        audioEngine.start { packet -> sendAudio(packet) }.fold(
            onSuccess = {
                voiceEnabled = true
                listener.onVoiceChanged(true)
            },
            onFailure = {
                listener.onNotice(it.message ?: "Android could not start voice audio", true)
                stopVoice()
            },
        )
    }
    /**
     * Runs synchronously, sends no OFFLINE state and cancels the scope, so this client cannot
     * start new work afterwards.
     */
    fun close() {
        manualDisconnect = true
        closeConnection(notifyOffline = false)
        scope.cancel()
    }

    /**
     * The relay host and port are routed to the HTTPS transport. Any other pair uses a framed
     * socket with an 8 s connect timeout.
     */
    private suspend fun connectAndRead(host: String, port: Int, token: Int) {
        if (host.equals(PUBLIC_RELAY_HOST, ignoreCase = true) && port == PUBLIC_RELAY_PORT) {
            connectAndReadHttps(token)
            return
        }
        val newSocket = Socket()
        try {
            newSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            (newSocket as? SSLSocket)?.startHandshake()
            newSocket.tcpNoDelay = true
            val newOutput = DataOutputStream(BufferedOutputStream(newSocket.getOutputStream()))
            val newInput = DataInputStream(BufferedInputStream(newSocket.getInputStream()))
            // The connect may block for seconds; if disconnect or a newer attempt happened
            // meanwhile, the new socket is discarded instead of installed.
            synchronized(stateLock) {
                if (token != generation || manualDisconnect) {
                    newSocket.close(); return
                }
                socket = newSocket
                output = newOutput
                connectionInProgress = false
            }
            listener.onConnectionChanged(ConnectionState.REGISTERING)
            writeJson(registrationMessage())
            // The heartbeat starts as soon as the register message is written and is restarted
            // when registration succeeds.
            heartbeatJob?.cancel()
            heartbeatJob = scope.launch { heartbeatLoop(token) }
            // FrameCodec.read blocks; closeConnection closing the socket makes it throw, which
            // ends this loop.
            while (scope.isActive && isCurrent(token)) {
                handleFrame(FrameCodec.read(newInput))
            }
        } catch (error: Exception) {
            // Errors from a stale or manually closed connection are dropped, so they never trigger
            // a second reconnect.
            if (token == generation && !manualDisconnect) {
                connectionLost(token, error.message ?: "Connection closed")
            }
        } finally {
            // The socket is left open only while it is still the installed one, since
            // closeConnection owns closing that one.
            if (socket !== newSocket) runCatching { newSocket.close() }
        }
    }

    /**
     * The transport reads identity through a lambda, so later requests see a changed identity.
     * Each received payload goes through handleFrame. run blocks until the transport ends, and
     * even a normal return counts as a lost connection unless it is stale or manual.
     */
    private suspend fun connectAndReadHttps(token: Int) {
        val transport = HttpsRelayTransport(PUBLIC_RELAY_ENDPOINT, { identity }) { payload ->
            handleFrame(payload)
        }
        synchronized(stateLock) {
            if (token != generation || manualDisconnect) return
            httpTransport = transport
            connectionInProgress = false
        }
        listener.onConnectionChanged(ConnectionState.REGISTERING)
        // Uses the same one-byte JSON tag that writeJson puts in front of a socket frame.
        val prefix = byteArrayOf(FrameCodec.JSON_TYPE)
        val registerPayload = registrationMessage().toString().toByteArray(Charsets.UTF_8)
        try {
            transport.run(prefix + registerPayload)
            if (token == generation && !manualDisconnect) connectionLost(token, "HTTPS relay connection closed")
        } catch (error: Exception) {
            if (token == generation && !manualDisconnect) {
                connectionLost(token, error.message ?: "HTTPS relay connection closed")
            }
        }
    }

    /**
     * Built fresh for each attempt from the current identity, so a reconnect after a changed id
     * registers the new id together with its secret and E2EE public key.
     */
    private fun registrationMessage(): JSONObject {
        return JSONObject()
            .put("type", "register")
            .put("client_platform", "android")
            .put("app_version", "1.2.11+https")
            .put("app_version_code", 13)
            .put("app_build_revision", "https-network")
            .put("id", identity.id)
            .put("secret", identity.secret)
            .put("e2ee_version", E2EE_VERSION)
            .put("e2ee_public_key", identity.e2eePublicKey)
            .put(
                "device",
                JSONObject()
                    .put("client_platform", "android")
                    .put("phone_model", deviceMetadata.phoneModel)
                    .put("os", deviceMetadata.osName)
                    .put("os_version", deviceMetadata.osVersion)
                    .put("noid_apk_version", "1.2.11+https")
                    .put("os_api_level", deviceMetadata.osApiLevel)
                    .put("serial_number", deviceMetadata.serialNumber)
                    .put("serial_source", deviceMetadata.serialSource),
            )
    }

    /**
     * An empty payload or an unknown tag is ignored, and audio is dropped while voice is off. A
     * JSON body that does not parse throws to the caller; in the socket loop that ends the
     * connection through the catch in connectAndRead.
     */
    internal fun handleFrame(payload: ByteArray) {
        // First byte tags the frame: 'A' carries encrypted audio, 'J' carries a JSON message.
        when (payload.firstOrNull()) {
            FrameCodec.AUDIO_TYPE -> {
                if (voiceEnabled) receiveAudio(payload.copyOfRange(1, payload.size))
            }
            FrameCodec.JSON_TYPE -> {
                val message = JSONObject(String(payload.copyOfRange(1, payload.size), Charsets.UTF_8))
                handleMessage(message)
            }
        }
    }

    /**
     * Pings every 5 s with a 16-character nonce. After registration a pong older than 20 s counts
     * as loss, so with the last pong at t the loss is reported between t+20 s and t+25 s. A failed
     * ping write is also reported as loss.
     */
    private suspend fun heartbeatLoop(token: Int) {
        while (scope.isActive && isCurrent(token)) {
            val heartbeatStale = synchronized(stateLock) {
                registered && lastHeartbeatReplyAt > 0L &&
                    SystemClock.elapsedRealtime() - lastHeartbeatReplyAt > HEARTBEAT_TIMEOUT_MS
            }
            if (heartbeatStale) {
                connectionLost(token, "Relay heartbeat timed out")
                return
            }
            runCatching {
                writeJson(JSONObject()
                    .put("type", "ping")
                    .put("nonce", UUID.randomUUID().toString().take(16)))
            }.onFailure {
                connectionLost(token, it.message ?: "Heartbeat failed")
                return
            }
            delay(HEARTBEAT_MS)
        }
    }

    /**
     * Message types not listed here are ignored.
     */
    private fun handleMessage(message: JSONObject) {
        when (message.optString("type")) {
            "register_result" -> {
                if (message.optBoolean("ok")) {
                    // Setting registered and draining the queue in one locked block means
                    // trackAnalytics cannot queue an event after the flush; the drained messages
                    // are sent outside the lock.
                    val pendingSnapshot = synchronized(stateLock) {
                        registered = true
                        lastHeartbeatReplyAt = SystemClock.elapsedRealtime()
                        val queued = mutableListOf<JSONObject>()
                        while (pendingAnalytics.isNotEmpty()) queued.add(pendingAnalytics.removeFirst())
                        queued
                    }
                    // A successful registration resets the reconnect backoff to its 1 s start.
                    reconnectAttempt = 0
                    heartbeatJob?.cancel()
                    val token = generation
                    heartbeatJob = scope.launch { heartbeatLoop(token) }
                    listener.onRegistered(message.optString("id", identity.id))
                    listener.onConnectionChanged(ConnectionState.ONLINE)
                    pendingSnapshot.forEach { sendJson(it) }
                } else {
                    listener.onNotice("Registration failed: ${message.optString("error", "unknown error")}", true)
                    // A refused registration is treated as manual, so the client does not retry in
                    // a loop.
                    manualDisconnect = true
                    scope.launch { closeConnection(notifyOffline = true) }
                }
            }
            "pong" -> synchronized(stateLock) {
                lastHeartbeatReplyAt = SystemClock.elapsedRealtime()
            }
            "error" -> listener.onNotice(message.optString("message", "NOID network error"), true)
            "account_delete_result" -> {
                // A successful deletion closes the connection without reconnecting; the listener
                // gets the error text only when it is not blank.
                val deleted = message.optBoolean("ok")
                if (deleted) {
                    manualDisconnect = true
                    scope.launch { closeConnection(notifyOffline = true) }
                }
                listener.onAccountDeletionResult(deleted, message.optString("error").ifBlank { null })
            }
            "presence_result" -> {
                // The statuses array takes priority; the online array is read only when statuses
                // produced no entries, and each id in it is marked ACTIVE. The listener always
                // receives a map, possibly empty.
                val statusArray = message.optJSONArray("statuses")
                val onlineArray = message.optJSONArray("online")
                val parsed = mutableMapOf<String, RecipientPresence>()
                if (statusArray != null) {
                    for (index in 0 until statusArray.length()) {
                        val entry = statusArray.optJSONObject(index) ?: continue
                        val id = entry.optString("id").normalizedNoid()
                        if (id.isNotBlank()) {
                            parsed[id] = RecipientPresence.fromWireValue(entry.optString("status"))
                        }
                    }
                }
                if (parsed.isEmpty() && onlineArray != null) {
                    for (index in 0 until onlineArray.length()) {
                        val id = onlineArray.optString(index).normalizedNoid()
                        if (id.isNotBlank()) parsed[id] = RecipientPresence.ACTIVE
                    }
                }
                listener.onPresenceChanged(parsed.toMap())
            }
            "mating_user" -> {
                // The client's own id is skipped, and a nearby user is reported only when its
                // supplied key is accepted.
                val id = message.optString("id").trim().uppercase()
                if (id.isNotBlank() && id != identity.id) {
                    val suppliedKey = message.optString("public_key")
                    if (rememberPeerKey(id, suppliedKey)) listener.onNearbyUserFound(id)
                }
            }
            "mating_started" -> listener.onMatingCallStarted(
                message.optString("token"),
                message.optInt("expires_in", 25),
            )
            "mating_start_result" -> if (!message.optBoolean("ok")) {
                // An empty token and zero lifetime tell the listener that no Mating Call is
                // running.
                listener.onMatingCallStarted("", 0)
                listener.onNotice(message.optString("error", "Mating Call could not start"), true)
            }
            "mating_response_result" -> if (!message.optBoolean("ok")) {
                listener.onNotice(message.optString("error", "The Mating Call expired"))
            }
            "key_result" -> handleKeyResult(message)
            "text" -> handleEncryptedText(message)
            "text_status" -> {
                // Status is compared in lower case; a failed status also raises a notice.
                val status = message.optString("status").lowercase()
                listener.onTextStatus(
                    message.optString("message_id"),
                    message.optString("from").normalizedNoid(),
                    status,
                )
                if (status == "failed") {
                    listener.onNotice(message.optString("error", "Message could not be sent"), true)
                }
            }
            "incoming_call" -> {
                // A caller whose key is not accepted is rejected automatically and never shown to
                // the listener.
                pendingCaller = message.optString("from")
                val callerKey = message.optString("from_key")
                if (rememberPeerKey(pendingCaller, callerKey)) {
                    listener.onIncomingCall(pendingCaller)
                } else {
                    pendingCaller = ""
                    sendJson(JSONObject().put("type", "reject"))
                }
            }
            "incoming_cancelled" -> {
                val caller = message.optString("from", "The caller")
                pendingCaller = ""
                listener.onIncomingCall("")
                listener.onNotice("$caller cancelled the call.")
            }
            "call_result" -> {
                if (message.optBoolean("ok")) {
                    listener.onCallChanged(CallState.RINGING, message.optString("to"))
                } else {
                    listener.onCallChanged(CallState.IDLE, "")
                    listener.onNotice("Call failed: ${message.optString("error", "unknown error")}", true)
                }
            }
            "call_connected" -> {
                // Every peer except the test id must present an accepted key, or the call is hung
                // up at once.
                connectedPeer = message.optString("peer")
                if (connectedPeer != TEST_CALL_ID) {
                    val peerKey = message.optString("peer_key")
                    if (!rememberPeerKey(connectedPeer, peerKey)) {
                        sendJson(JSONObject().put("type", "hangup"))
                        connectedPeer = ""
                        listener.onCallChanged(CallState.IDLE, "")
                        return
                    }
                }
                // Both audio counters restart, so the new call's packet 0 is not taken as a replay
                // of the previous call.
                audioSendSequence = 0L
                audioReceiveSequence = -1L
                pendingCaller = ""
                listener.onIncomingCall("")
                listener.onCallChanged(CallState.CONNECTED, connectedPeer)
            }
            "call_rejected" -> {
                listener.onCallChanged(CallState.IDLE, "")
                listener.onNotice("${message.optString("from", "The other user")} declined the call.")
            }
            "hangup" -> {
                connectedPeer = ""
                pendingCaller = ""
                // Voice stops before the listener hears the call is idle.
                stopVoice()
                listener.onIncomingCall("")
                listener.onCallChanged(CallState.IDLE, "")
                listener.onNotice(message.optString("reason", "Call ended"))
            }
            "change_id_result" -> {
                // A blank id counts as failure even when ok is true. On success the identity and
                // the E2EE helper are swapped together.
                if (message.optBoolean("ok")) {
                    val newId = message.optString("id")
                    if (newId.isBlank()) {
                        listener.onIdentityChangeResult(null, "Relay returned an invalid identity")
                        return
                    }
                    identity = identity.copy(id = newId)
                    e2ee = NoidE2ee(identity)
                    listener.onIdentityChangeResult(newId, null)
                } else {
                    listener.onIdentityChangeResult(
                        null,
                        message.optString("error", "The requested NOID could not be reserved"),
                    )
                }
            }
        }
    }

    /**
     * Returns at once and never throws; the write runs in a coroutine. A failure shows a notice
     * and counts as loss only if the generation captured at call time is still current.
     */
    private fun sendJson(message: JSONObject) {
        val token = generation
        scope.launch {
            runCatching { writeJson(message) }.onFailure {
                listener.onNotice(it.message ?: "Message could not be sent", true)
                if (isCurrent(token)) connectionLost(token, it.message ?: "Send failed")
            }
        }
    }

    /**
     * An encryption failure marks the message failed here; transport errors are reported later by
     * sendJson.
     */
    private fun sendEncryptedText(peerId: String, peerPublicKey: String, text: String, messageId: String) {
        runCatching {
            val envelope = e2ee.encryptText(peerId, peerPublicKey, text)
            JSONObject()
                .put("type", "text")
                .put("to", peerId)
                .put("e2ee", envelope)
                .put("message_id", messageId)
        }.onSuccess {
            sendJson(it)
        }.onFailure {
            listener.onTextStatus(messageId, peerId, "failed")
            listener.onNotice("Message encryption failed: ${it.message}", true)
        }
    }

    /**
     * The request marker and queue are cleared under one lock, so a sendText arriving afterwards
     * starts a new key request. A refused lookup or rejected key marks every queued text failed.
     */
    private fun handleKeyResult(message: JSONObject) {
        val peerId = message.optString("id").normalizedNoid()
        val queued: List<PendingText>
        val failure: String?
        synchronized(stateLock) {
            pendingKeyRequests.remove(peerId)
            queued = pendingEncryptedText.remove(peerId)?.toList().orEmpty()
            failure = if (message.optBoolean("ok")) {
                null
            } else {
                message.optString("error", "Could not obtain $peerId's encryption key")
            }
        }
        if (failure != null) {
            queued.forEach { listener.onTextStatus(it.messageId, peerId, "failed") }
            listener.onNotice(failure, true)
            return
        }
        val peerKey = message.optString("public_key")
        if (!rememberPeerKey(peerId, peerKey)) {
            queued.forEach { listener.onTextStatus(it.messageId, peerId, "failed") }
            return
        }
        // Reads the normalised key that rememberPeerKey stored, not the raw value from the
        // message.
        val trustedKey = peerPublicKeys[peerId] ?: return
        queued.forEach { item ->
            sendEncryptedText(peerId, trustedKey, item.text, item.messageId)
        }
    }

    /**
     * Text from the test id is delivered as plain text. Other senders need an accepted key and an
     * e2ee envelope, and an envelope whose nonce appears among the sender's recent 100 is refused
     * as a replay.
     */
    private fun handleEncryptedText(message: JSONObject) {
        val sender = message.optString("from", "Unknown").normalizedNoid()
        val messageId = message.optString("message_id")
        if (sender == TEST_CALL_ID) {
            listener.onTextReceived(sender, message.optString("text"), messageId)
            return
        }
        val senderKey = message.optString("from_key")
        if (!rememberPeerKey(sender, senderKey)) return
        val envelope = message.optJSONObject("e2ee")
        if (envelope == null) {
            listener.onNotice("Unencrypted message from $sender was blocked.", true)
            return
        }

        val nonce = envelope.optString("nonce")
        synchronized(stateLock) {
            if (nonce.isNotBlank() && seenTextNonces[sender]?.contains(nonce) == true) {
                listener.onNotice("Replay of an encrypted message from $sender was blocked.", true)
                return
            }
        }
        // The nonce is recorded only after decryption succeeds, so a message that fails to decrypt
        // takes no slot in the window.
        runCatching {
            val key = requireNotNull(peerPublicKeys[sender])
            e2ee.decryptText(sender, key, envelope)
        }.onSuccess { text ->
            if (nonce.isNotBlank()) {
                synchronized(stateLock) {
                    val seen = seenTextNonces.getOrPut(sender) { ArrayDeque() }
                    // Keeps the last 100 nonces per sender; a nonce that has been evicted is
                    // accepted again.
                    if (seen.size >= MAX_SEEN_NONCES) seen.removeFirst()
                    seen.addLast(nonce)
                }
            }
            listener.onTextReceived(sender, text, messageId)
        }.onFailure {
            listener.onNotice("Could not decrypt message from $sender: ${it.message}", true)
        }
    }

    /**
     * A blank id returns false and the test id returns true with no key. A key that fails
     * normalisation is refused with a notice. The store decides trust: CHANGED is refused with a
     * warning and leaves the old pinned key in place, LEARNED and TRUSTED store the key, and
     * LEARNED also shows its fingerprint.
     */
    private fun rememberPeerKey(peerId: String, suppliedKey: String): Boolean {
        val normalizedId = peerId.normalizedNoid()
        if (normalizedId.isBlank() || normalizedId == TEST_CALL_ID) return normalizedId == TEST_CALL_ID
        val normalizedKey = runCatching {
            NoidE2ee.normalizePublicKey(suppliedKey)
        }.getOrElse { error ->
            listener.onNotice("E2EE rejected $normalizedId: ${error.message}", true)
            return false
        }
        when (identityStore.trustPeerKey(normalizedId, normalizedKey)) {
            PeerKeyTrustResult.INVALID -> return false
            PeerKeyTrustResult.CHANGED -> {
                listener.onNotice(
                    "SECURITY WARNING: $normalizedId's encryption key changed; call or message blocked.",
                    true,
                )
                return false
            }
            PeerKeyTrustResult.LEARNED -> {
                peerPublicKeys[normalizedId] = normalizedKey
                listener.onNotice(
                    "End-to-end encryption established with $normalizedId • ${NoidE2ee.shortFingerprint(normalizedKey)}",
                )
            }
            PeerKeyTrustResult.TRUSTED -> peerPublicKeys[normalizedId] = normalizedKey
        }
        return true
    }

    /**
     * Throws when no transport is available; every caller wraps it in runCatching.
     */
    private fun writeJson(message: JSONObject) {
        val payload = message.toString().toByteArray(Charsets.UTF_8)
        writeFrame(byteArrayOf(FrameCodec.JSON_TYPE) + payload)
    }

    /**
     * Called from the audio engine callback. A packet is dropped without notice when there is no
     * call or no key. The sequence advances before encryption, so a number is never reused even
     * when a write fails, and the loss handling runs in a coroutine.
     */
    internal fun sendAudio(pcm: ByteArray) {
        val token = generation
        val peerId = connectedPeer
        val peerKey = peerPublicKeys[peerId]
        if (peerId.isBlank() || peerKey == null) return
        val sequence = audioSendSequence++
        runCatching {
            val encrypted = e2ee.encryptAudio(peerId, peerKey, sequence, pcm)
            writeFrame(byteArrayOf(FrameCodec.AUDIO_TYPE) + encrypted)
        }.onFailure {
            if (isCurrent(token)) {
                scope.launch { connectionLost(token, it.message ?: "Audio connection failed") }
            }
        }
    }

    /**
     * An active HTTPS transport wins over the socket stream; with neither, the write throws
     * IllegalStateException.
     */
    private fun writeFrame(payload: ByteArray) {
        synchronized(outputLock) {
            val httpsTransport = httpTransport?.takeIf { it.isActive() }
            if (httpsTransport != null) {
                httpsTransport.send(payload)
                return
            }
            val stream = output ?: throw IllegalStateException("Not connected to the NOID network")
            FrameCodec.write(stream, payload)
        }
    }

    /**
     * Only the first report for a generation proceeds. For example, if the heartbeat and the read
     * loop both fail with token 4, the first moves the generation to 5 and the second returns;
     * closeConnection then bumps it again before the reconnect is scheduled.
     */
    private fun connectionLost(token: Int, reason: String) {
        synchronized(stateLock) {
            if (token != generation) return
            generation += 1
        }
        closeConnection(notifyOffline = true)
        listener.onNotice("Disconnected: $reason", true)
        scheduleReconnect(generation)
    }

    /**
     * Bumping the generation makes every running loop stale. The transports are swapped out under
     * the lock and closed outside it, and call state, key queues and audio counters are reset.
     * IDLE is always reported, OFFLINE only when notifyOffline is set.
     */
    internal fun closeConnection(notifyOffline: Boolean) {
        val oldSocket: Socket?
        val oldHttpTransport: HttpsRelayTransport?
        synchronized(stateLock) {
            generation += 1
            oldSocket = socket
            oldHttpTransport = httpTransport
            socket = null
            output = null
            httpTransport = null
            connectionInProgress = false
            registered = false
            lastHeartbeatReplyAt = 0L
        }
        heartbeatJob?.cancel()
        heartbeatJob = null
        runCatching { oldHttpTransport?.close() }
        runCatching { oldSocket?.close() }
        connectedPeer = ""
        pendingCaller = ""
        synchronized(stateLock) {
            pendingEncryptedText.clear()
            pendingKeyRequests.clear()
        }
        audioSendSequence = 0L
        audioReceiveSequence = -1L
        stopVoice()
        listener.onIncomingCall("")
        listener.onCallChanged(CallState.IDLE, "")
        if (notifyOffline) listener.onConnectionChanged(ConnectionState.OFFLINE)
    }

    /**
     * Delay is min(12, 1.6^attempt) seconds: 1.0, 1.6, 2.56, 4.1, 6.55, 10.49 and then 12 from the
     * seventh attempt on. The counter resets on a successful registration. After the wait nothing
     * happens if the user disconnected or the generation changed.
     */
    private fun scheduleReconnect(token: Int) {
        if (manualDisconnect || host.isBlank() || port !in 1..65535) return
        val delaySeconds = min(12.0, 1.6.pow(reconnectAttempt.toDouble()))
        reconnectAttempt += 1
        listener.onNotice(String.format("NOID will reconnect in %.1f seconds.", delaySeconds))
        scope.launch {
            delay((delaySeconds * 1_000).toLong())
            if (!manualDisconnect && token == generation) {
                connectAndRead(host, port, generation)
            }
        }
    }

    /**
     * The engine is stopped every time; the listener hears only about an actual switch from on to
     * off.
     */
    private fun stopVoice() {
        val wasEnabled = voiceEnabled
        voiceEnabled = false
        audioEngine.stop()
        if (wasEnabled) listener.onVoiceChanged(false)
    }

    /**
     * Sequences must strictly increase, but gaps are allowed: after 7, packets 5 or 7 are refused
     * and 9 is accepted.
     */
    private fun receiveAudio(payload: ByteArray) {
        val peerId = connectedPeer
        val peerKey = peerPublicKeys[peerId] ?: return
        runCatching { e2ee.decryptAudio(peerId, peerKey, payload) }.onSuccess { (sequence, pcm) ->
            if (sequence <= audioReceiveSequence) {
                listener.onNotice("Replay of encrypted call audio was blocked.", true)
                return
            }
            audioReceiveSequence = sequence
            audioEngine.enqueue(pcm)
        }.onFailure {
            listener.onNotice("Encrypted call audio was rejected: ${it.message}", true)
        }
    }

    /**
     * Analytics messages queued before registration, guarded by stateLock.
     */
    private val pendingAnalytics = ArrayDeque<JSONObject>()
    /**
     * Time of the last activity report sent, on the elapsedRealtime clock.
     */
    private var lastActivityReportAt = 0L

    /**
     * Current means the token matches and a socket or an active HTTPS transport is installed.
     */
    private fun isCurrent(token: Int) = token == generation && (socket != null || httpTransport?.isActive() == true)
    /**
     * Trims and upper-cases, so " ab12 " becomes "AB12".
     */
    private fun String.normalizedNoid() = trim().uppercase()

    private companion object {
        const val CONNECT_TIMEOUT_MS = 8_000
        const val PUBLIC_RELAY_HOST = "relay.noid.example"
        const val PUBLIC_RELAY_PORT = 443
        const val PUBLIC_RELAY_ENDPOINT = "https://relay.noid.example/noid-relay.php"
        const val HEARTBEAT_MS = 5_000L
        const val HEARTBEAT_TIMEOUT_MS = 20_000L
        const val E2EE_VERSION = 1
        const val TEST_CALL_ID = "NOID-TEST-CALL"
        const val MAX_PENDING_TEXTS = 100
        const val MAX_SEEN_NONCES = 100
        const val MAX_PRESENCE_IDS = 100
        const val MAX_PENDING_ANALYTICS = 100
        const val ACTIVITY_REPORT_INTERVAL_MS = 10_000L
        // Seven days in seconds, 604800.
        const val MAX_ACTIVE_SECONDS = 7L * 24L * 60L * 60L
        // Any event outside this set is dropped without a message.
        val CLIENT_ANALYTICS_EVENTS = setOf(
            "session_start",
            "session_end",
            "banner_loaded",
            "banner_visible",
            "banner_refresh",
            "app_backgrounded",
            "app_returned",
        )
    }
}
