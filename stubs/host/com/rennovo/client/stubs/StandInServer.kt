// Stand-in for the NOID relay server (https://relay.noid.example/noid-relay.php), which cannot be
// reached from this machine, and for the HTTPS host that will also serve the app's release host.
// The tests and the app's start runner use it inside their own JVM. It is not part of the app.
package com.rennovo.client.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StandInServer private constructor(
    private val server: HttpsServer,
    private val executor: ExecutorService,
) : Closeable {
    val relay = RelayStandIn()
    private val routes = ConcurrentHashMap<Pair<String, String>, (HttpExchange) -> Unit>()
    private val closed = AtomicBoolean(false)

    /** Serves `path` (exact) for requests whose Host header, port stripped, is `host`. */
    fun route(host: String, path: String, handler: (HttpExchange) -> Unit) {
        routes[host.trim().lowercase() to path] = handler
    }

    /** Stops the server at once, ends held long-polls and shuts the executor down. */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        server.stop(0)
        relay.shutdown()
        executor.shutdownNow()
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().trim().lowercase().substringBefore(":")
            val path = exchange.requestURI.path
            val handler = routes[host to path]
            when {
                host == RELAY_HOST && path == RELAY_PATH && exchange.requestMethod == "POST" -> relay.handle(exchange)
                handler != null -> handler(exchange)
                else -> sendJson(exchange, 404, failure("Not found"))
            }
        } catch (error: Throwable) {
            // Fails quietly when the handler already sent its headers or the server is closing.
            runCatching { sendJson(exchange, 500, failure("Stand-in server error: ${error.message}")) }
        } finally {
            exchange.close()
        }
    }

    companion object {
        private const val RELAY_HOST = "relay.noid.example"
        private const val RELAY_PATH = "/noid-relay.php"

        /** Serves HTTPS on 127.0.0.1:[port] with the key in the JVM's trust store file. */
        fun start(port: Int = 443): StandInServer {
            val storePath = requireNotNull(System.getProperty("javax.net.ssl.trustStore")) {
                "javax.net.ssl.trustStore is not set"
            }
            val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(storePath).use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, password)
            val tls = SSLContext.getInstance("TLS")
            tls.init(keys.keyManagers, null, null)
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50)
            server.httpsConfigurator = HttpsConfigurator(tls)
            // Held long polls block their threads, so the pool grows as needed.
            val executor = Executors.newCachedThreadPool { task ->
                Thread(task, "stand-in-server").apply { isDaemon = true }
            }
            server.executor = executor
            val standIn = StandInServer(server, executor)
            server.createContext("/") { exchange -> standIn.dispatch(exchange) }
            server.start()
            return standIn
        }
    }
}

class RelayStandIn internal constructor() {
    /** A queued frame; [keep] frames survive a lost session; [onTaken] runs when it leaves in a response. */
    private class Entry(val bytes: ByteArray, val keep: Boolean = false, val onTaken: (() -> Unit)? = null)

    private class Account(var id: String, val secret: String, var key: String) { val pending = ArrayList<Entry>() }
    private class Mating(val owner: Account, val expiresAt: Long)
    private class Session(val token: String) {
        var user = ""
        val queue = LinkedBlockingQueue<Entry>()
        @Volatile var alive = true
        @Volatile var lastRequest = now()
        var lastActivity = now()
    }

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val sessionsByToken = HashMap<String, Session>()
    private val sessionsByUser = HashMap<String, Session>()
    private val ringing = HashMap<String, String>()     // callee -> caller
    private val connected = HashMap<String, String>()   // user -> peer, both ways (the test service has no entry)
    private val matings = HashMap<String, Mating>()
    private val events = ArrayList<String>()
    private val random = SecureRandom()
    private val closedMarker = Entry(ByteArray(0))
    private var shutDown = false

    /** Snapshot of the analytics "event" values received, in order. */
    val analyticsEvents: List<String> get() = synchronized(lock) { events.toList() }

    /** Forgets every current session at once; held polls answer an error, later requests "Unknown session". */
    fun dropSessions() {
        synchronized(lock) { sessionsByToken.values.toList().forEach { forget(it) } }
    }

    fun isOnline(id: String): Boolean = synchronized(lock) {
        expireStale()
        val key = id.trim().uppercase()
        key == TEST_ID || key in sessionsByUser
    }

    internal fun shutdown() {
        synchronized(lock) { shutDown = true }
        dropSessions()
    }

    internal fun handle(exchange: HttpExchange) {
        val request = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        val encoded = request.optJSONArray("frames") ?: JSONArray()
        val frames = (0 until encoded.length()).map { Base64.getMimeDecoder().decode(encoded.getString(it)) }
        val token = request.optString("session_token")
        val outcome: Any = synchronized(lock) {
            expireStale()
            val session = if (token.isBlank()) Session(UUID.randomUUID().toString()) else sessionsByToken[token]
            when {
                shutDown -> "Relay stand-in is closed"
                session == null -> "Unknown session"
                else -> session.also {
                    it.lastRequest = now()
                    frames.forEach { frame -> process(it, frame) }
                }
            }
        }
        if (outcome !is Session) return sendJson(exchange, 200, failure(outcome.toString()))
        val taken = when {
            token.isBlank() -> take(outcome, 0)
            request.optBoolean("receive") -> take(outcome, request.optLong("wait_ms").coerceIn(0L, MAX_WAIT_MS))
            else -> emptyList()
        } ?: return sendJson(exchange, 200, failure("Session closed"))
        val out = JSONArray()
        taken.forEach { out.put(Base64.getEncoder().encodeToString(it.bytes)) }
        sendJson(exchange, 200, JSONObject().put("ok", true).put("session_token", outcome.token).put("frames", out))
    }

    /** Waits (without the lock) up to [waitMs] for a frame, then takes all queued frames; null if the session ended. */
    private fun take(s: Session, waitMs: Long): List<Entry>? {
        val first = if (waitMs > 0) s.queue.poll(waitMs, TimeUnit.MILLISECONDS) else null
        return synchronized(lock) {
            if (first === closedMarker || !s.alive) {
                if (first != null && first !== closedMarker && first.keep) place(s.user, first)
                return null
            }
            s.lastRequest = now()
            val taken = ArrayList<Entry>()
            if (first != null) taken.add(first)
            s.queue.drainTo(taken)
            taken.removeAll { it === closedMarker }
            taken.forEach { it.onTaken?.invoke() }
            taken
        }
    }

    // ---- everything below runs with the lock held ----

    private fun expireStale() {
        val at = now()
        sessionsByToken.values.filter { at - it.lastRequest > OFFLINE_AFTER_MS }.forEach { forget(it) }
        matings.values.removeIf { it.expiresAt < at }
    }

    private fun forget(s: Session) {
        if (!s.alive) return
        s.alive = false
        sessionsByToken.remove(s.token)
        if (s.user.isNotEmpty() && sessionsByUser[s.user] === s) {
            sessionsByUser.remove(s.user)
            endCalls(s.user, "${s.user} went offline.")
        }
        val left = ArrayList<Entry>()
        s.queue.drainTo(left)
        left.filter { it.keep }.forEach { place(s.user, it) }
        s.queue.offer(closedMarker)
    }

    /** Queues to the user's session, or keeps a [Entry.keep] frame on the account until it registers. */
    private fun place(user: String, entry: Entry) {
        val session = sessionsByUser[user]
        if (session != null) session.queue.offer(entry) else if (entry.keep) accounts[user]?.pending?.add(entry)
    }

    private fun send(user: String, message: JSONObject, keep: Boolean = false) {
        place(user, Entry(frame(message), keep))
    }

    private fun reply(s: Session, message: JSONObject, keep: Boolean = false) {
        s.queue.offer(Entry(frame(message), keep))
    }

    private fun process(s: Session, frame: ByteArray) {
        when (frame.firstOrNull()) {
            AUDIO -> audio(s, frame)
            JSON -> handleMessage(s, JSONObject(String(frame, 1, frame.size - 1, Charsets.UTF_8)))
            else -> reply(s, msg("error").put("message", "Unknown frame type"))
        }
    }

    private fun audio(s: Session, frame: ByteArray) {
        val peer = connected[s.user] ?: return
        if (peer == TEST_ID) return
        val target = sessionsByUser[peer] ?: return
        target.queue.offer(Entry(frame))
    }

    private fun handleMessage(s: Session, m: JSONObject) {
        val type = m.optString("type")
        val user = s.user
        if (type != "register" && user.isEmpty()) return reply(s, msg("error").put("message", "Register first"))
        val key = accounts[user]?.key.orEmpty()
        when (type) {
            "register" -> register(s, m)
            "ping" -> reply(s, msg("pong").put("nonce", m.optString("nonce")))
            "activity" -> s.lastActivity = now()
            "analytics_event" -> {
                val event = m.optString("event")
                events.add(event)
                println("relay stand-in: analytics $user $event session=${m.optString("session_id")} " +
                    "active_seconds=${m.optLong("active_seconds")}")
            }
            "presence_request" -> {
                val ids = m.optJSONArray("ids") ?: JSONArray()
                val statuses = JSONArray()
                for (index in 0 until ids.length()) {
                    val id = ids.optString(index).trim().uppercase()
                    val other = sessionsByUser[id]
                    val status = when {
                        id == TEST_ID -> "active"
                        other == null -> "offline"
                        now() - other.lastActivity <= ACTIVE_WITHIN_MS -> "active"
                        else -> "idle"
                    }
                    statuses.put(JSONObject().put("id", id).put("status", status))
                }
                reply(s, msg("presence_result").put("statuses", statuses))
            }
            "key_request" -> {
                val id = m.optString("id").trim().uppercase()
                val other = accounts[id]
                val result = msg("key_result").put("id", id)
                if (other != null && other.key.isNotBlank()) result.put("ok", true).put("public_key", other.key)
                else result.put("ok", false).put("error", "$id is not a registered NOID")
                reply(s, result)
            }
            "text" -> text(s, m)
            "text_status" -> {
                val to = m.optString("to").trim().uppercase()
                if (to != TEST_ID) send(to, msg("text_status").put("from", user)
                    .put("message_id", m.optString("message_id")).put("status", m.optString("status")), keep = true)
            }
            "call" -> call(s, m)
            "accept" -> {
                val from = m.optString("from").trim().uppercase()
                if (ringing[user] != from) return reply(s, msg("error").put("message", "No call from $from to accept"))
                ringing.remove(user)
                connected[user] = from
                connected[from] = user
                send(from, msg("call_connected").put("peer", user).put("peer_key", key))
                reply(s, msg("call_connected").put("peer", from).put("peer_key", accounts[from]?.key.orEmpty()))
            }
            "reject" -> reject(user)
            "hangup" -> hangup(s)
            "mating_start" -> {
                val account = accounts[user] ?: return
                matings.values.removeIf { it.owner === account }
                val bytes = ByteArray(8).also { random.nextBytes(it) }
                val token = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                matings[token] = Mating(account, now() + MATING_SECONDS * 1_000L)
                reply(s, msg("mating_start_result").put("ok", true))
                reply(s, msg("mating_started").put("token", token).put("expires_in", MATING_SECONDS))
            }
            "mating_stop" -> matings.values.removeIf { it.owner.id == user }
            "mating_response" -> {
                val mating = matings[m.optString("token").trim().lowercase()]
                if (mating == null || mating.expiresAt < now() || mating.owner.id == user ||
                    accounts[mating.owner.id] !== mating.owner
                ) return reply(s, msg("mating_response_result").put("ok", false)
                    .put("error", "That Mating Call has expired"))
                val owner = mating.owner
                reply(s, msg("mating_response_result").put("ok", true))
                reply(s, msg("mating_user").put("id", owner.id).put("public_key", owner.key))
                send(owner.id, msg("mating_user").put("id", user).put("public_key", key))
            }
            "change_id" -> changeId(s, m)
            "delete_account" -> {
                endCalls(user, "$user ended the call.")
                accounts.remove(user)
                matings.values.removeIf { it.owner.id == user }
                // The session is forgotten only once the client has taken the result.
                s.queue.offer(Entry(frame(msg("account_delete_result").put("ok", true))) { forget(s) })
            }
            else -> reply(s, msg("error").put("message", "Unknown message type $type"))
        }
    }

    private fun register(s: Session, m: JSONObject) {
        val id = m.optString("id").trim().uppercase()
        val secret = m.optString("secret")
        val existing = accounts[id]
        val error = when {
            !ID_PATTERN.matches(id) -> "$id is not a valid NOID"
            existing != null && existing.secret != secret -> "Wrong secret for $id"
            else -> null
        }
        if (error != null) {
            // The client still gets a token so it can read the result; the session then ends.
            s.queue.offer(Entry(frame(msg("register_result").put("ok", false).put("error", error))) { forget(s) })
            return
        }
        val account = existing ?: Account(id, secret, "").also { accounts[id] = it }
        m.optString("e2ee_public_key").takeIf { it.isNotBlank() }?.let { account.key = it }
        sessionsByUser[id]?.takeIf { it !== s }?.let { forget(it) }
        s.user = id
        s.lastActivity = now()
        sessionsByToken[s.token] = s
        sessionsByUser[id] = s
        reply(s, msg("register_result").put("ok", true).put("id", id))
        account.pending.forEach { s.queue.offer(it) }
        account.pending.clear()
    }

    private fun text(s: Session, m: JSONObject) {
        val user = s.user
        val to = m.optString("to").trim().uppercase()
        val messageId = m.optString("message_id")
        fun status(value: String) = msg("text_status").put("from", to).put("message_id", messageId).put("status", value)
        if (to == TEST_ID) {
            reply(s, status("sent"))
            reply(s, status("delivered"), keep = true)
            reply(s, msg("text").put("from", TEST_ID).put("text", "$TEST_ID received: ${m.optString("text")}")
                .put("message_id", UUID.randomUUID().toString()), keep = true)
            return
        }
        if (accounts[to] == null) {
            return reply(s, status("failed").put("error", "$to is not a registered NOID"))
        }
        val sender = accounts[user]
        reply(s, status("sent"))
        val out = msg("text").put("from", user).put("from_key", sender?.key.orEmpty()).put("message_id", messageId)
        m.opt("e2ee")?.let { out.put("e2ee", it) }
        if (m.has("text")) out.put("text", m.optString("text"))
        place(to, Entry(frame(out), keep = true) {
            if (sender != null && accounts[sender.id] === sender) send(sender.id, status("delivered"), keep = true)
        })
    }

    private fun call(s: Session, m: JSONObject) {
        val user = s.user
        val to = m.optString("to").trim().uppercase()
        val result = msg("call_result").put("to", to)
        if (to == TEST_ID) {
            connected[user] = TEST_ID
            reply(s, result.put("ok", true))
            reply(s, msg("call_connected").put("peer", TEST_ID))
            return
        }
        val error = when {
            to == user || to !in sessionsByUser -> "$to is not online"
            to in connected || to in ringing || ringing.containsValue(to) -> "$to is busy"
            else -> null
        }
        if (error != null) return reply(s, result.put("ok", false).put("error", error))
        ringing[to] = user
        reply(s, result.put("ok", true))
        send(to, msg("incoming_call").put("from", user).put("from_key", accounts[user]?.key.orEmpty()))
    }

    private fun reject(callee: String) {
        ringing.remove(callee)?.let { caller -> send(caller, msg("call_rejected").put("from", callee)) }
    }

    private fun hangup(s: Session) {
        val user = s.user
        val peer = connected.remove(user)
        val callee = ringing.entries.firstOrNull { it.value == user }?.key
        when {
            peer != null -> {
                if (peer != TEST_ID) {
                    connected.remove(peer)
                    send(peer, msg("hangup").put("reason", "$user ended the call."))
                }
                reply(s, msg("hangup").put("reason", "Call ended."))
            }
            callee != null -> {
                ringing.remove(callee)
                send(callee, msg("incoming_cancelled").put("from", user))
                reply(s, msg("hangup").put("reason", "Call cancelled."))
            }
            user in ringing -> reject(user)
            else -> reply(s, msg("hangup").put("reason", "Call ended."))
        }
    }

    /** Ends any call or ringing that involves [user], telling the other side. */
    private fun endCalls(user: String, reason: String) {
        connected.remove(user)?.takeIf { it != TEST_ID }?.let { peer ->
            connected.remove(peer)
            send(peer, msg("hangup").put("reason", reason))
        }
        ringing.remove(user)?.let { caller -> send(caller, msg("hangup").put("reason", reason)) }
        ringing.entries.filter { it.value == user }.map { it.key }.forEach { callee ->
            ringing.remove(callee)
            send(callee, msg("incoming_cancelled").put("from", user))
        }
    }

    private fun changeId(s: Session, m: JSONObject) {
        val user = s.user
        val id = m.optString("id").trim().uppercase()
        val result = msg("change_id_result")
        val account = accounts[user]
            ?: return reply(s, result.put("ok", false).put("error", "$user is not a registered NOID"))
        val error = when {
            !ID_PATTERN.matches(id) -> "$id is not a valid NOID (NOID- and 8 letters or numbers)"
            id != user && id in accounts -> "$id is already taken"
            else -> null
        }
        if (error != null) return reply(s, result.put("ok", false).put("error", error))
        if (id != user) {
            endCalls(user, "$user ended the call.")
            accounts.remove(user)
            account.id = id
            accounts[id] = account
            sessionsByUser.remove(user)
            sessionsByUser[id] = s
            s.user = id
        }
        reply(s, result.put("ok", true).put("id", id))
    }

    private companion object {
        const val TEST_ID = "NOID-TEST-CALL"
        const val JSON: Byte = 0x4A
        const val AUDIO: Byte = 0x41
        const val MAX_WAIT_MS = 20_000L
        const val OFFLINE_AFTER_MS = 30_000L
        const val ACTIVE_WITHIN_MS = 60_000L
        const val MATING_SECONDS = 25
        val ID_PATTERN = Regex("NOID-[A-Z0-9]{8}")

        fun msg(type: String): JSONObject = JSONObject().put("type", type)
        fun frame(message: JSONObject): ByteArray = byteArrayOf(JSON) + message.toString().toByteArray(Charsets.UTF_8)
    }
}

private fun now(): Long = System.nanoTime() / 1_000_000

private fun failure(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)

private fun sendJson(exchange: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
