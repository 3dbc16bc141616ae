package com.rennovo.client

import android.content.Context
import android.os.Build
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the identity, relay, phonebook, settings and trusted peer keys in SharedPreferences.
 */
class IdentityStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val random = SecureRandom()
    private val lock = Any()

    fun deviceMetadata(): DeviceMetadata = DeviceMetadata(
        phoneModel = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" "),
        osName = "Android",
        osVersion = Build.VERSION.RELEASE.orEmpty(),
        osApiLevel = Build.VERSION.SDK_INT,
        // Android keeps the hardware serial from apps, so the device is named by an installation id.
        serialNumber = synchronized(lock) {
            prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY_INSTALLATION_ID, it).apply()
            }
        },
        serialSource = "installation_id",
    )

    /** Creates the identity on first use and returns the saved one afterwards. */
    fun identity(deviceMetadata: DeviceMetadata): NoidIdentity = synchronized(lock) {
        val id = prefs.getString(KEY_ID, null)
        val secret = prefs.getString(KEY_SECRET, null)
        val privateKey = prefs.getString(KEY_PRIVATE, null)
        val publicKey = prefs.getString(KEY_PUBLIC, null)
        if (id != null && secret != null && privateKey != null && publicKey != null) {
            return NoidIdentity(id, secret, privateKey, publicKey)
        }
        val keyPair = X25519PrivateKeyParameters(random)
        val identity = NoidIdentity(
            id = "NOID-" + (1..8).map { ID_ALPHABET[random.nextInt(ID_ALPHABET.length)] }.joinToString(""),
            secret = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes)),
            e2eePrivateKey = Base64.getEncoder().encodeToString(keyPair.encoded),
            e2eePublicKey = Base64.getEncoder().encodeToString(keyPair.generatePublicKey().encoded),
        )
        prefs.edit()
            .putString(KEY_ID, identity.id)
            .putString(KEY_SECRET, identity.secret)
            .putString(KEY_PRIVATE, identity.e2eePrivateKey)
            .putString(KEY_PUBLIC, identity.e2eePublicKey)
            .commit()
        identity
    }

    /** Keeps the secret and keys; only the NOID changes. */
    fun saveIdentityId(newId: String) {
        prefs.edit().putString(KEY_ID, newId).commit()
    }

    fun relayHost(): String = prefs.getString(KEY_RELAY_HOST, null) ?: DEFAULT_RELAY_HOST
    fun relayPort(): Int = prefs.getInt(KEY_RELAY_PORT, DEFAULT_RELAY_PORT)
    fun saveRelay(host: String, port: Int) {
        prefs.edit().putString(KEY_RELAY_HOST, host).putInt(KEY_RELAY_PORT, port).apply()
    }

    fun contacts(): List<PhonebookContact> {
        val array = JSONArray(prefs.getString(KEY_CONTACTS, null) ?: "[]")
        return (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            PhonebookContact(entry.getString("noid"), entry.getString("alias"))
        }
    }

    fun saveContacts(contacts: List<PhonebookContact>) {
        val array = JSONArray()
        contacts.forEach { array.put(JSONObject().put("noid", it.noid).put("alias", it.alias)) }
        prefs.edit().putString(KEY_CONTACTS, array.toString()).apply()
    }

    fun nearbyDiscoveryEnabled(): Boolean = prefs.getBoolean(KEY_NEARBY, false)
    fun saveNearbyDiscovery(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NEARBY, enabled).apply()
    }

    fun paperwhiteThemeEnabled(): Boolean = prefs.getBoolean(KEY_PAPERWHITE, false)
    fun savePaperwhiteTheme(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PAPERWHITE, enabled).apply()
    }

    fun clearAllData() {
        synchronized(lock) { prefs.edit().clear().commit() }
    }

    fun savedPeerKeys(): Map<String, String> {
        val keys = JSONObject(prefs.getString(KEY_PEER_KEYS, null) ?: "{}")
        return keys.keys().asSequence().associateWith { keys.getString(it) }
    }

    /**
     * The first usable key for an id is learned and saved; later the same key is trusted and a
     * different one is reported as changed, keeping the saved key.
     */
    fun trustPeerKey(id: String, key: String): PeerKeyTrustResult = synchronized(lock) {
        val peerId = id.trim().uppercase()
        val normalizedKey = runCatching { NoidE2ee.normalizePublicKey(key.trim()) }.getOrNull()
        if (peerId.isBlank() || normalizedKey == null) return PeerKeyTrustResult.INVALID
        val keys = JSONObject(prefs.getString(KEY_PEER_KEYS, null) ?: "{}")
        when (keys.optString(peerId).ifBlank { null }) {
            null -> {
                prefs.edit().putString(KEY_PEER_KEYS, keys.put(peerId, normalizedKey).toString()).commit()
                PeerKeyTrustResult.LEARNED
            }
            normalizedKey -> PeerKeyTrustResult.TRUSTED
            else -> PeerKeyTrustResult.CHANGED
        }
    }

    private companion object {
        const val PREFS_NAME = "noid_identity"
        const val ID_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        const val DEFAULT_RELAY_HOST = "relay.noid.example"
        const val DEFAULT_RELAY_PORT = 443
        const val KEY_ID = "id"
        const val KEY_SECRET = "secret"
        const val KEY_PRIVATE = "e2ee_private_key"
        const val KEY_PUBLIC = "e2ee_public_key"
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_RELAY_HOST = "relay_host"
        const val KEY_RELAY_PORT = "relay_port"
        const val KEY_CONTACTS = "contacts"
        const val KEY_NEARBY = "nearby_discovery"
        const val KEY_PAPERWHITE = "paperwhite_theme"
        const val KEY_PEER_KEYS = "peer_keys"
    }
}
