/*
 * Holds the whole NOID client screen state in one StateFlow and sits between UI actions, the
 * persisted IdentityStore and NoidClient, whose callbacks it receives as its listener. UI-facing
 * methods validate input, post a notice when they reject it, persist to the store, update state,
 * and only then call into the client. Client callbacks fold results back into the same state. The
 * foreground flag, the visible conversation peer and the connection and call states gate nearby
 * listening, presence polling and read receipts. Two viewModelScope jobs handle mating-call expiry
 * and presence polling, and onCleared closes the session, the audio and the client.
 */
package com.rennovo.client

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Passes itself to NoidClient as the listener, so every client event lands in one of the override
 * methods below and from there in _state.
 */
class NoidViewModel(application: Application) : AndroidViewModel(application), NoidClientListener {
    private companion object {
        /**
         * appendMessage keeps only the newest 150 entries, system lines included, and
         * trackedPresenceIds reads peers from this history, so a peer whose messages scroll out
         * stops being tracked unless it is a contact.
         */
        const val MAX_MESSAGES = 150
        /**
         * Aliases are trimmed and then cut to 40 characters before the blank check.
         */
        const val MAX_ALIAS_LENGTH = 40
        /**
         * Bound on remembered read-receipt ids; the oldest id is evicted first.
         */
        const val MAX_READ_RECEIPTS = 1_000
        /**
         * Pause between presence requests while the app is foreground and online.
         */
        const val CONTACT_PRESENCE_REFRESH_MS = 5_000L
    }

    private val store = IdentityStore(application)
    private val deviceMetadata = store.deviceMetadata()
    /**
     * Null means compatible; any other value is shown as the compatibility text in the initial
     * state.
     */
    private val deviceCompatibility = compatibilityError(deviceMetadata)
    private val identity = store.identity(deviceMetadata)
    private val audioEngine = AudioEngine(application)
    private val matingAudio = MatingCallAudio(application)
    private val client = NoidClient(identity, store, deviceMetadata, audioEngine, this)
    /**
     * One counter for user, incoming and system messages, so local message ids keep increasing
     * across all three.
     */
    private val messageIds = AtomicLong(0)
    /**
     * Bumped on every notice, so posting the same text twice still yields a distinct state value.
     */
    private val noticeIds = AtomicLong(0)
    /**
     * Set by requestNearbyDiscoveryPermission and consumed by the next granted
     * onMicrophonePermission.
     */
    private var nearbyPermissionPending = false
    /**
     * Gates nearby listening, read receipts and presence polling, and is false until the first
     * onAppForegroundChanged(true).
     */
    private var appForeground = false
    /**
     * Once true, every later return to the foreground also emits app_returned.
     */
    private var hasBackgrounded = false
    private var analyticsSessionId = ""
    private var analyticsSessionStartedAt = 0L
    /**
     * Uppercased id of the conversation on screen; blank means no conversation is visible.
     */
    private var visibleConversationPeer = ""
    /**
     * Insertion-ordered, so first() is always the oldest remembered receipt id.
     */
    private val sentReadReceiptIds = LinkedHashSet<String>()
    private val readReceiptLock = Any()
    private var matingExpiryJob: Job? = null
    private var presencePollingJob: Job? = null

    /**
     * The port is kept as text because the field is edited as a string; toggleConnection parses
     * it.
     */
    private val _state = MutableStateFlow(NoidUiState(
        identityId = identity.id,
        relayHost = store.relayHost(),
        relayPort = store.relayPort().toString(),
        deviceModel = deviceMetadata.phoneModel,
        operatingSystem = "${deviceMetadata.osName} ${deviceMetadata.osVersion} (API ${deviceMetadata.osApiLevel})",
        deviceCompatibility = deviceCompatibility ?: "Compatible",
        microphonePermission = audioEngine.hasPermission,
        contacts = store.contacts(),
        nearbyDiscoveryEnabled = store.nearbyDiscoveryEnabled(),
        paperwhiteTheme = store.paperwhiteThemeEnabled(),
        messages = listOf(systemMessage("Connect to your relay, then call or message another NOID."))
    ))
    val state: StateFlow<NoidUiState> = _state.asStateFlow()

    init {
        val restored = _state.value
        // Auto-connects only when the saved port parses and lies in 1..65535 and the host is
        // non-blank, e.g. "relay" with "8080" connects, while "0" or an empty port does nothing.
        restored.relayPort.toIntOrNull()
            ?.takeIf { port -> port in 1..65_535 && restored.relayHost.isNotBlank() }
            ?.let { port -> client.connect(restored.relayHost.trim(), port) }
        // appForeground is still false here, so startNearbyListening returns early, and listening
        // begins when onAppForegroundChanged(true) calls it again.
        if (restored.nearbyDiscoveryEnabled && restored.microphonePermission) {
            startNearbyListening()
        }
    }

    fun updateRelayHost(value: String) = _state.update { it.copy(relayHost = value) }
    /**
     * Keeps digits only, at most five, e.g. "80a80x1" becomes "80801"; the range check happens in
     * toggleConnection.
     */
    fun updateRelayPort(value: String) = _state.update {
        it.copy(relayPort = value.filter(Char::isDigit).take(5))
    }
    /**
     * Uppercased as typed; validTarget trims and re-saves it before use.
     */
    fun updateTarget(value: String) = _state.update { it.copy(targetId = value.uppercase()) }
    fun updateMessage(value: String) = _state.update { it.copy(messageText = value) }
    fun setPaperwhiteTheme(enabled: Boolean) {
        store.savePaperwhiteTheme(enabled)
        _state.update { it.copy(paperwhiteTheme = enabled) }
    }

    fun selectContact(noid: String) = _state.update { it.copy(targetId = noid) }

    /**
     * originalNoid is null for a new contact or the NOID being edited; returns true only when the
     * contact was saved.
     */
    fun saveContact(originalNoid: String?, aliasInput: String, noidInput: String): Boolean {
        val alias = aliasInput.trim().take(MAX_ALIAS_LENGTH)
        // Uppercasing comes before prefix removal, so "noid-ab12cd34" yields suffix "AB12CD34".
        val suffix = noidInput.trim().uppercase().removePrefix("NOID-")
        if (alias.isBlank()) {
            onNotice("Enter an alias for this contact.", isError = true)
            return false
        }
        // Only ASCII A–Z and 0–9 pass, so accented letters are rejected.
        if (suffix.length != 8 || !suffix.all { it in 'A'..'Z' || it in '0'..'9' }) {
            onNotice("A contact NOID must contain exactly 8 letters or numbers.", isError = true)
            return false
        }
        val contactId = "NOID-$suffix"
        if (contactId == _state.value.identityId) {
            onNotice("Your own NOID cannot be added to the phonebook.", isError = true)
            return false
        }
        // The edited contact's own NOID is excluded, so re-saving it under a new alias is not a
        // duplicate.
        if (_state.value.contacts.any { it.noid == contactId && it.noid != originalNoid }) {
            onNotice("$contactId is already in your phonebook.", isError = true)
            return false
        }
        // Drops the old entry and any entry with the new NOID, appends the new contact and sorts
        // case-insensitively by alias.
        val contacts = (_state.value.contacts.filterNot { it.noid == originalNoid || it.noid == contactId } +
            PhonebookContact(contactId, alias)).sortedBy { it.alias.lowercase() }
        store.saveContacts(contacts)
        _state.update { it.copy(contacts = contacts) }
        // Presence is re-requested because the tracked id set has changed.
        requestContactPresence()
        onNotice("Saved $alias to your phonebook.")
        return true
    }

    /**
     * An unknown NOID returns silently without a notice.
     */
    fun deleteContact(noid: String) {
        val contact = _state.value.contacts.firstOrNull { it.noid == noid } ?: return
        val contacts = _state.value.contacts.filterNot { it.noid == noid }
        store.saveContacts(contacts)
        // Presence entries are pruned to ids still tracked, so a removed contact that still
        // appears in message history keeps its entry.
        _state.update { current ->
            val tracked = trackedPresenceIds(current.copy(contacts = contacts))
            current.copy(contacts = contacts, recipientPresence = current.recipientPresence.filterKeys(tracked::contains))
        }
        requestContactPresence()
        onNotice("Removed ${contact.alias} from your phonebook.")
    }

    /**
     * Online disconnects, offline validates and connects, and any other connection state is
     * ignored, so a tap mid-transition does nothing.
     */
    fun toggleConnection() {
        val state = _state.value
        if (state.accountDeleted) {
            onNotice("Reopen NOID to create a new identity after deletion.", isError = true)
            return
        }
        if (state.connectionState == ConnectionState.ONLINE) {
            client.disconnect()
            return
        }
        if (state.connectionState != ConnectionState.OFFLINE) return

        val host = state.relayHost.trim()
        val port = state.relayPort.toIntOrNull()
        // A null port is never in the range, so an unparsable port takes this branch, which is why
        // port is non-null below.
        if (host.isBlank() || port !in 1..65_535) {
            onNotice("Enter a valid relay host and port.", isError = true)
            return
        }
        store.saveRelay(host, port!!)
        client.connect(host, port)
    }

    fun startCall() {
        // validTarget posts its own notice when it returns null.
        val target = validTarget() ?: return
        client.call(target)
    }

    fun callContact(noid: String) {
        selectContact(noid)
        startCall()
    }

    fun acceptCall() = client.acceptCall()
    fun declineCall() = client.rejectCall()
    fun hangUp() = client.hangUp()

    /**
     * Requires an online, idle device with no pending caller; nearby listening stops and the
     * nearby list is cleared before the client is asked.
     */
    fun startMatingCall() {
        val state = _state.value
        if (state.connectionState != ConnectionState.ONLINE) {
            onNotice("Connect to the NOID relay before starting a Mating Call.", isError = true)
            return
        }
        if (state.callState != CallState.IDLE || state.pendingCaller.isNotBlank()) {
            onNotice("End or decline the current call first.", isError = true)
            return
        }
        matingAudio.stopListening()
        // matingCallActive also blocks startNearbyListening until the expiry job or a blank token
        // clears it.
        _state.update { it.copy(matingCallActive = true, nearbyUsers = emptyList()) }
        client.startMatingCall()
    }

    /**
     * Only records the request; onMicrophonePermission finishes it once the UI reports the grant.
     */
    fun requestNearbyDiscoveryPermission() {
        nearbyPermissionPending = true
        onNotice("Allow microphone access to listen for nearby Mating Calls.")
    }

    fun setNearbyDiscoveryEnabled(enabled: Boolean) {
        store.saveNearbyDiscovery(enabled)
        _state.update { it.copy(nearbyDiscoveryEnabled = enabled) }
        // Enabling still goes through every gate in startNearbyListening, so it may not listen
        // yet.
        if (enabled) startNearbyListening() else matingAudio.stopListening()
    }

    fun onAppForegroundChanged(foreground: Boolean) {
        // Repeated reports of the same state are ignored, so sessions are neither doubled nor
        // ended twice.
        if (appForeground == foreground) return
        if (foreground) {
            analyticsSessionId = UUID.randomUUID().toString()
            analyticsSessionStartedAt = SystemClock.elapsedRealtime()
            client.trackAnalytics("session_start", sessionId = analyticsSessionId)
            if (hasBackgrounded) client.trackAnalytics("app_returned", sessionId = analyticsSessionId)
        } else {
            // Whole seconds, floored: 12_750 ms of foreground gives 12; 0 when no session start
            // was recorded.
            val seconds = if (analyticsSessionStartedAt > 0L) {
                ((SystemClock.elapsedRealtime() - analyticsSessionStartedAt) / 1_000L).coerceAtLeast(0L)
            } else 0L
            client.trackAnalytics("app_backgrounded", sessionId = analyticsSessionId, activeSeconds = seconds)
            client.trackAnalytics("session_end", sessionId = analyticsSessionId, activeSeconds = seconds)
            analyticsSessionId = ""
            analyticsSessionStartedAt = 0L
            hasBackgrounded = true
        }
        // Set after the analytics but before the calls below, because startNearbyListening and
        // markVisibleMessagesRead both check it.
        appForeground = foreground
        if (foreground) {
            client.reportActivity(force = true)
            startNearbyListening()
            markVisibleMessagesRead()
        } else {
            matingAudio.stopListening()
        }
        // Restarts polling in the foreground when online; in the background it only cancels it.
        restartContactPresencePolling()
    }

    /**
     * Only the three banner events are forwarded; any other name is dropped.
     */
    fun trackBannerEvent(event: String) {
        when (event) {
            "banner_loaded", "banner_visible", "banner_refresh" ->
                client.trackAnalytics(event, sessionId = analyticsSessionId)
        }
    }

    fun onUserInteraction() {
        client.reportActivity()
    }

    /**
     * Null or blank clears the visible peer; a real peer immediately gets its messages marked
     * read.
     */
    fun onConversationVisible(peerId: String?) {
        visibleConversationPeer = peerId.orEmpty().trim().uppercase()
        if (visibleConversationPeer.isNotBlank()) markVisibleMessagesRead()
    }

    /**
     * Blank text is ignored without a notice. The message is shown locally with no delivery status
     * before it is sent, and onTextStatus later upgrades it by its networkId.
     */
    fun sendMessage() {
        val state = _state.value
        val text = state.messageText.trim()
        if (text.isBlank()) return
        // During a connected call the text goes to the current peer whatever the target field
        // says; otherwise validTarget decides and may abort.
        val target = if (state.callState == CallState.CONNECTED) state.currentPeer else validTarget() ?: return
        val messageId = UUID.randomUUID().toString()
        appendMessage(ChatMessage(
            id = messageIds.incrementAndGet(),
            sender = "You",
            text = text,
            outgoing = true,
            networkId = messageId,
            peerId = target,
            deliveryStatus = null
        ))
        _state.update { it.copy(messageText = "") }
        client.sendText(target, text, messageId)
    }

    /**
     * Turning voice off is always forwarded; turning it on requires microphone permission first.
     */
    fun setVoiceEnabled(enabled: Boolean) {
        if (enabled && !_state.value.microphonePermission) {
            onNotice("Allow microphone access to turn voice on.")
            return
        }
        client.setVoiceEnabled(enabled)
    }

    fun changeIdentity(requestedSuffix: String) {
        val suffix = requestedSuffix.trim().uppercase()
        // Non-ASCII letters and digits are rejected through the code check, and unlike saveContact
        // no "NOID-" prefix is stripped, so such input fails the length test.
        if (suffix.length != 8 || suffix.any { !it.isLetterOrDigit() || it.code > 127 }) {
            onNotice("Your NOID name must contain exactly 8 letters or numbers.", isError = true)
            return
        }
        val current = _state.value
        if (current.connectionState != ConnectionState.ONLINE) {
            onNotice("Connect to the relay before changing your NOID.", isError = true)
            return
        }
        if (current.callState != CallState.IDLE || current.pendingCaller.isNotBlank()) {
            onNotice("End or decline the current call before changing your NOID.", isError = true)
            return
        }
        // The pending flag is cleared only by onIdentityChangeResult.
        _state.update { it.copy(identityChangePending = true) }
        client.changeIdentity("NOID-$suffix")
    }

    fun deleteAccount() {
        val current = _state.value
        if (current.connectionState != ConnectionState.ONLINE) {
            onNotice("Connect to the relay before deleting your NOID account.", isError = true)
            return
        }
        if (current.callState != CallState.IDLE || current.pendingCaller.isNotBlank()) {
            onNotice("End or decline the current call before deleting your account.", isError = true)
            return
        }
        // The pending flag is cleared only by onAccountDeletionResult.
        _state.update { it.copy(accountDeletionPending = true) }
        client.deleteAccount()
    }

    fun onMicrophonePermission(granted: Boolean) {
        _state.update { it.copy(microphonePermission = granted) }
        when {
            granted && nearbyPermissionPending -> {
                nearbyPermissionPending = false
                setNearbyDiscoveryEnabled(true)
            }
            granted && _state.value.callState == CallState.CONNECTED -> client.setVoiceEnabled(true)
            !granted -> onNotice("Microphone permission was not granted; text chat still works.", isError = true)
        }
    }

    override fun onConnectionChanged(state: ConnectionState) {
        _state.update {
            // On reaching ONLINE, only notices starting with these two prefixes are cleared, and
            // noticeId is bumped so the UI sees the change.
            val clearTransientReconnectNotice = state == ConnectionState.ONLINE &&
                (it.notice.startsWith("Disconnected:") || it.notice.startsWith("NOID will reconnect in "))
            // Going OFFLINE resets every call, voice, mating and presence field, so no stale call
            // survives a dropped link.
            it.copy(connectionState = state,
                callState = if (state == ConnectionState.OFFLINE) CallState.IDLE else it.callState,
                currentPeer = if (state == ConnectionState.OFFLINE) "" else it.currentPeer,
                pendingCaller = if (state == ConnectionState.OFFLINE) "" else it.pendingCaller,
                voiceEnabled = if (state == ConnectionState.OFFLINE) false else it.voiceEnabled,
                matingCallActive = if (state == ConnectionState.OFFLINE) false else it.matingCallActive,
                recipientPresence = if (state == ConnectionState.OFFLINE) emptyMap() else it.recipientPresence,
                notice = if (clearTransientReconnectNotice) "" else it.notice,
                noticeId = if (clearTransientReconnectNotice) noticeIds.incrementAndGet() else it.noticeId)
        }
        if (state == ConnectionState.OFFLINE) {
            // Cancels the pending expiry because matingCallActive was already reset above.
            matingExpiryJob?.cancel()
            matingAudio.stopListening()
        } else if (state == ConnectionState.ONLINE) {
            startNearbyListening()
        }
        restartContactPresencePolling()
    }

    override fun onRegistered(id: String) = appendSystem("Connected as $id.")

    override fun onCallChanged(state: CallState, peer: String) {
        // Captured before the update so transitions can be told apart from repeated reports.
        val previous = _state.value.callState
        _state.update {
            // targetId keeps its old value when the peer is blank, and pendingCaller is cleared
            // only once a call connects.
            it.copy(callState = state, currentPeer = if (state == CallState.IDLE) "" else peer,
                targetId = peer.ifBlank { it.targetId },
                pendingCaller = if (state != CallState.CONNECTED) it.pendingCaller else "",
                voiceEnabled = if (state == CallState.IDLE) false else it.voiceEnabled)
        }
        if (state == CallState.IDLE) startNearbyListening() else matingAudio.stopListening()
        // System lines are added only on a real state change, so repeated callbacks add nothing.
        if (state != previous) when (state) {
            CallState.RINGING -> appendSystem("Calling $peer…")
            CallState.CONNECTED -> {
                appendSystem("Call connected with $peer.")
                // Voice starts automatically only when microphone permission is already held.
                if (audioEngine.hasPermission) client.setVoiceEnabled(true)
                else onNotice("Call connected in text mode. Tap Voice to allow microphone access.")
            }
            CallState.IDLE -> if (previous != CallState.IDLE) appendSystem("Call ended.")
            else -> Unit
        }
    }

    override fun onIncomingCall(caller: String) {
        // State is set first so that startNearbyListening sees a blank pendingCaller when the
        // incoming call is cleared.
        _state.update { it.copy(pendingCaller = caller) }
        if (caller.isNotBlank()) {
            matingAudio.stopListening()
            appendSystem("Incoming call from $caller.")
        } else {
            startNearbyListening()
        }
    }

    override fun onTextReceived(sender: String, text: String, messageId: String) {
        // A received text fills the target only when none is set, so an existing target is never
        // replaced.
        if (_state.value.targetId.isBlank()) _state.update { it.copy(targetId = sender) }
        appendMessage(ChatMessage(id = messageIds.incrementAndGet(), sender = sender,
            text = text, networkId = messageId, peerId = sender, unread = true))
        // Marks it read at once when that sender's conversation is visible and the app is in the
        // foreground.
        markVisibleMessagesRead()
    }

    override fun onTextStatus(messageId: String, sender: String, status: String) {
        // Unknown wire values and blank ids are dropped.
        val nextStatus = MessageDeliveryStatus.fromWireValue(status) ?: return
        if (messageId.isBlank() || sender.isBlank()) return
        // Status only moves forward by enum ordinal: a status with ordinal 1 replaces null or
        // ordinal 0, but never ordinal 2.
        _state.update { current ->
            current.copy(messages = current.messages.map { message ->
                if (message.outgoing && message.networkId == messageId && message.peerId == sender &&
                    (message.deliveryStatus == null || nextStatus.ordinal > message.deliveryStatus.ordinal)
                ) message.copy(deliveryStatus = nextStatus) else message
            })
        }
    }

    override fun onPresenceChanged(statuses: Map<String, RecipientPresence>) {
        _state.update { current ->
            val tracked = trackedPresenceIds(current)
            // The result covers exactly the tracked ids; ids missing from the report become
            // OFFLINE and untracked ids are ignored.
            current.copy(recipientPresence = tracked.associateWith { statuses[it] ?: RecipientPresence.OFFLINE })
        }
    }

    override fun onNotice(message: String, isError: Boolean) =
        _state.update {
            it.copy(notice = message, noticeId = noticeIds.incrementAndGet(), noticeIsError = isError)
        }

    override fun onVoiceChanged(enabled: Boolean) =
        _state.update { it.copy(voiceEnabled = enabled) }

    override fun onIdentityChangeResult(newId: String?, error: String?) {
        // The pending flag is cleared on both outcomes, and only a success persists the new id.
        if (newId != null) {
            store.saveIdentityId(newId)
            _state.update { it.copy(identityId = newId, identityChangePending = false) }
            appendSystem("Your permanent ID is now $newId.")
            onNotice("NOID changed to $newId.")
        } else {
            _state.update { it.copy(identityChangePending = false) }
            onNotice(error ?: "The requested NOID could not be reserved.", isError = true)
        }
    }

    override fun onAccountDeletionResult(success: Boolean, error: String?) {
        if (success) {
            // After this, toggleConnection refuses to reconnect because accountDeleted stays true.
            store.clearAllData()
            _state.update { it.copy(accountDeletionPending = false, accountDeleted = true) }
            onNotice("NOID account and local app data deleted. Reopen NOID to create a new ID.")
        } else {
            _state.update { it.copy(accountDeletionPending = false) }
            onNotice(error ?: "The NOID account could not be deleted.", isError = true)
        }
    }

    override fun onMatingCallStarted(token: String, expiresIn: Int) {
        // A blank token clears the active flag and resumes listening instead of starting emission
        // and expiry.
        if (token.isBlank()) {
            _state.update { it.copy(matingCallActive = false) }
            startNearbyListening()
            return
        }
        matingAudio.emit(token) { error ->
            if (!error.isNullOrBlank()) onNotice("Mating Call speaker error: $error", isError = true)
        }
        // Only the newest expiry job survives.
        matingExpiryJob?.cancel()
        // Ends the mating call once the relay-issued token expires.
        matingExpiryJob = viewModelScope.launch {
            // Non-positive lifetimes count as one second; e.g. 30 waits 30_000 ms.
            delay(expiresIn.coerceAtLeast(1) * 1_000L)
            _state.update { it.copy(matingCallActive = false) }
            startNearbyListening()
        }
    }

    override fun onNearbyUserFound(id: String) {
        // Ids are normalized, the device's own id is skipped and distinct keeps the first-seen
        // order.
        val normalized = id.trim().uppercase()
        if (normalized.isNotBlank() && normalized != _state.value.identityId) {
            _state.update { current ->
                current.copy(nearbyUsers = (current.nearbyUsers + normalized).distinct())
            }
        }
    }

    override fun onCleared() {
        // Ending the foreground session first emits the session-end analytics and stops listening
        // before the jobs and resources are closed.
        if (appForeground) onAppForegroundChanged(false)
        matingExpiryJob?.cancel()
        presencePollingJob?.cancel()
        matingAudio.close()
        client.close()
        super.onCleared()
    }

    /**
     * Returns the trimmed, uppercased target and writes it back to state; of its notices only the
     * offline one is marked as an error.
     */
    private fun validTarget(): String? {
        val state = _state.value
        if (state.connectionState != ConnectionState.ONLINE) {
            onNotice("Connect to the NOID relay first.", isError = true)
            return null
        }
        val target = state.targetId.trim().uppercase()
        if (target.isBlank()) {
            onNotice("Enter the NOID you want to contact.")
            return null
        }
        if (target == state.identityId) {
            onNotice("Choose a NOID other than your own.")
            return null
        }
        _state.update { it.copy(targetId = target) }
        return target
    }

    private fun startNearbyListening() {
        val current = _state.value
        // Listens only when foreground, enabled, permitted, online, idle, with no pending caller
        // and no active mating call.
        if (!appForeground || !current.nearbyDiscoveryEnabled || !current.microphonePermission ||
            current.connectionState != ConnectionState.ONLINE || current.callState != CallState.IDLE ||
            current.pendingCaller.isNotBlank() || current.matingCallActive) return
        // A failed Result is shown as an error notice, with a fallback message when the error has
        // none.
        matingAudio.startListening(client::respondToMatingCall).onFailure { error ->
            onNotice(error.message ?: "Nearby discovery could not open the microphone", isError = true)
        }
    }

    private fun requestContactPresence() {
        val state = _state.value
        if (state.connectionState != ConnectionState.ONLINE) {
            // onPresenceChanged with an empty map marks every tracked id OFFLINE rather than
            // clearing the map.
            onPresenceChanged(emptyMap())
            return
        }
        client.requestPresence(trackedPresenceIds(state))
    }

    // Phonebook contacts plus every peer that appears in the conversation history.
    private fun trackedPresenceIds(state: NoidUiState): Set<String> =
        state.contacts.mapTo(mutableSetOf()) { it.noid } +
            state.messages.filter { !it.system && !it.peerId.isNullOrBlank() }.mapNotNull { it.peerId }

    private fun restartContactPresencePolling() {
        // Cancelling first means at most one polling loop runs at a time.
        presencePollingJob?.cancel()
        presencePollingJob = null
        if (!appForeground || _state.value.connectionState != ConnectionState.ONLINE) return
        presencePollingJob = viewModelScope.launch {
            // Conditions are rechecked on each pass, so the loop ends on its own when the app
            // backgrounds or goes offline; the first request goes out at once.
            while (appForeground && _state.value.connectionState == ConnectionState.ONLINE) {
                requestContactPresence()
                delay(CONTACT_PRESENCE_REFRESH_MS)
            }
        }
    }

    private fun appendSystem(text: String) = appendMessage(systemMessage(text))

    /**
     * Has a blank sender and no peer, so trackedPresenceIds and read receipts skip it, yet it
     * still uses a message id.
     */
    private fun systemMessage(text: String) =
        ChatMessage(id = messageIds.incrementAndGet(), sender = "", text = text, system = true)

    private fun appendMessage(message: ChatMessage) =
        _state.update { it.copy(messages = (it.messages + message).takeLast(MAX_MESSAGES)) }

    /**
     * Works in two phases: unread flags are cleared in state, then receipts go out for that peer's
     * incoming messages that carry network and peer ids.
     */
    private fun markVisibleMessagesRead() {
        val peer = visibleConversationPeer
        if (!appForeground || peer.isBlank()) return
        _state.update { current ->
            current.copy(messages = current.messages.map { message ->
                if (!message.outgoing && message.peerId == peer && message.unread) message.copy(unread = false)
                else message
            })
        }
        // Reads the state after the update above.
        _state.value.messages
            .filter { !it.outgoing && !it.system && !it.networkId.isNullOrBlank() && !it.peerId.isNullOrBlank() }
            .filter { it.peerId == peer }
            .filter { message ->
                // Each read receipt is sent only once; the remembered ids are capped.
                synchronized(readReceiptLock) {
                    // add returns false for an id already remembered, so no second receipt is sent
                    // for it.
                    if (!sentReadReceiptIds.add(message.networkId.orEmpty())) return@filter false
                    if (sentReadReceiptIds.size > MAX_READ_RECEIPTS) {
                        // When the set grows past the cap, the oldest remembered id is dropped.
                        sentReadReceiptIds.remove(sentReadReceiptIds.first())
                    }
                    true
                }
            }
            .forEach { client.markTextRead(it.peerId.orEmpty(), it.networkId.orEmpty()) }
    }
}
