package com.rennovo.client

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Plays a Mating Call token as tones through the speaker and listens for other phones' tokens in
 * the microphone's sound.
 */
class MatingCallAudio(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val lock = Any()
    private var listener: AudioRecord? = null
    private var listenThread: Thread? = null
    @Volatile private var listening = false
    @Volatile private var closed = false

    /** Plays the token once on its own thread and reports an error text, or null when it played. */
    fun emit(token: String, onDone: (String?) -> Unit) {
        // After close, nothing is played and onDone is never called.
        if (closed) return
        Thread({
            val error = runCatching {
                val pcm = MatingCallCodec.render(token)
                val track = AudioEngine.openTrack(AudioAttributes.USAGE_MEDIA, pcm.size)
                try {
                    track.play()
                    var written = 0
                    while (written < pcm.size) {
                        val count = track.write(pcm, written, pcm.size - written)
                        // A negative count is an error code; adding it to written would move
                        // backwards and the loop might never end.
                        if (count < 0) error("Android refused the Mating Call audio ($count)")
                        // A write can take fewer bytes than asked, so the loop resumes from where
                        // it stopped.
                        written += count
                    }
                    // Lets the tones finish: 2 bytes a sample at 16 kHz.
                    Thread.sleep(pcm.size / 2 * 1_000L / MatingCallCodec.SAMPLE_RATE)
                    // For example, 64,000 bytes is 32,000 samples, a 2,000 ms wait before
                    // stopping.
                    track.stop()
                } finally {
                    track.release()
                }
            }.exceptionOrNull()
            onDone(error?.let { it.message ?: it.toString() })
        }, "noid-mating-emit").apply { isDaemon = true; start() }
    }

    /** Starts decoding the microphone; a second call while listening changes nothing. */
    fun startListening(onToken: (String) -> Unit): Result<Unit> = runCatching {
        synchronized(lock) {
            check(!closed) { "Nearby discovery is closed" }
            if (listening) return@runCatching
            val record = AudioEngine.openRecord(MediaRecorder.AudioSource.MIC)
            record.startRecording()
            val decoder = MatingCallCodec.Decoder()
            // Both are set before the thread starts, so its first check of the stop condition
            // already holds.
            listener = record
            listening = true
            listenThread = Thread({
                // Checking the record's identity ends this reader when it has been replaced, even
                // if a later start has set listening again.
                AudioEngine.readPcm(record, MatingCallCodec.BLOCK_FRAMES * 2, { listening && listener === record }) { block ->
                    decoder.feed(block).forEach(onToken)
                }
            }, "noid-mating-listen").apply { isDaemon = true; start() }
        }
    }

    fun stopListening() {
        val (record, thread) = synchronized(lock) {
            // Cleared under the lock, so the reading thread's condition turns false at once.
            listening = false
            (listener to listenThread).also { listener = null; listenThread = null }
        }
        // stop can throw on a record in the wrong state; it is wrapped so release still runs.
        runCatching { record?.stop() }
        // Never joins itself, as when stopListening is called from onToken. The 500 ms limit keeps
        // a stuck read from holding up the caller.
        thread?.takeIf { it !== Thread.currentThread() }?.join(500)
        // Release comes after the join, so the reader gets up to 500 ms to leave the record first.
        record?.release()
    }

    fun close() {
        // Set before stopping, so emit and startListening refuse from here on.
        closed = true
        stopListening()
    }
}
