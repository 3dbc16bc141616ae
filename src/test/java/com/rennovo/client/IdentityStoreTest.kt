/*
 * Checks that IdentityStore pins peer keys and keeps its own identity in app storage. A second
 * IdentityStore opened on the same context must see whatever the first one saved. Peer ids are
 * matched after trimming and upper-casing, and a new key for a pinned id is refused. Clearing all
 * data is the only step here that creates a new identity.
 */
package com.rennovo.client

import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityStoreTest {
    private val store = IdentityStore(ApplicationProvider.getApplicationContext())
    /**
     * Two different keys of the 32-byte length the store accepts; a 31-byte key is refused below.
     */
    private val keyA = Base64.getEncoder().encodeToString(ByteArray(32) { 1 })
    private val keyB = Base64.getEncoder().encodeToString(ByteArray(32) { 2 })

    @Test
    fun peerKeysAreLearnedTrustedAndChangesRefused() {
        // The first key seen for an id is LEARNED, and the padded lower-case id is stored as
        // NOID-PEER0001.
        assertEquals(PeerKeyTrustResult.LEARNED, store.trustPeerKey(" noid-peer0001", keyA))
        assertEquals(PeerKeyTrustResult.TRUSTED, store.trustPeerKey("NOID-PEER0001", keyA))
        assertEquals(PeerKeyTrustResult.CHANGED, store.trustPeerKey("NOID-PEER0001", keyB))
        // The CHANGED key was not stored: a fresh store still holds keyA for that id.
        assertEquals(mapOf("NOID-PEER0001" to keyA), IdentityStore(ApplicationProvider.getApplicationContext()).savedPeerKeys())
        // A blank id, a key that is not base64 and a key of the wrong length are all INVALID.
        assertEquals(PeerKeyTrustResult.INVALID, store.trustPeerKey(" ", keyA))
        assertEquals(PeerKeyTrustResult.INVALID, store.trustPeerKey("NOID-PEER0002", "not a key"))
        assertEquals(PeerKeyTrustResult.INVALID, store.trustPeerKey("NOID-PEER0002", Base64.getEncoder().encodeToString(ByteArray(31))))
    }

    @Test
    fun identityIsCreatedOnceAndKeptAcrossStores() {
        val first = store.identity(store.deviceMetadata())
        // Ids are NOID- followed by 8 capital letters or digits, and both key halves are 32 bytes.
        assertTrue(first.id.matches(Regex("NOID-[A-Z0-9]{8}")))
        assertEquals(32, Base64.getDecoder().decode(first.e2eePrivateKey).size)
        assertEquals(32, Base64.getDecoder().decode(first.e2eePublicKey).size)
        val reopened = IdentityStore(ApplicationProvider.getApplicationContext())
        assertEquals(first, reopened.identity(reopened.deviceMetadata()))

        // A rename saved through one store changes only the id that the other store reads back.
        reopened.saveIdentityId("NOID-RENAMED1")
        assertEquals(first.copy(id = "NOID-RENAMED1"), store.identity(store.deviceMetadata()))

        // After clearAllData the next identity() call creates a different secret.
        store.clearAllData()
        assertNotEquals(first.secret, store.identity(store.deviceMetadata()).secret)
    }
}
