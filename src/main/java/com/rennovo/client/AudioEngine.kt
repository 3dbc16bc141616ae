package com.rennovo.client

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder

/**
 * Call audio: 16 kHz mono 16-bit PCM from the microphone in 320-byte frames (10 ms), and playback
 * of the peer's frames.
 */
class AudioEngine(private val context: Context) {
    private val lock = Any()
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var reader: Thread? = null
    @Volatile private var running = false

    /** Read each time, so a grant made while the app runs counts at once. */
    val hasPermission: Boolean
        get() = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun start(onPacket: (ByteArray) -> Unit): Result<Unit> = runCatching {
        stop()
        synchronized(lock) {
            val newRecord = openRecord(VOICE_SOURCE)
            val newTrack = runCatching { openTrack(AudioAttributes.USAGE_VOICE_COMMUNICATION) }
                .onFailure { newRecord.release() }
                .getOrThrow()
            newRecord.startRecording()
            newTrack.play()
            record = newRecord
            track = newTrack
            running = true
            reader = Thread({ readPcm(newRecord, FRAME_BYTES, { running }, onPacket) }, "noid-voice")
                .apply { isDaemon = true; start() }
        }
    }

    fun enqueue(pcm: ByteArray) {
        val current = synchronized(lock) { track } ?: return
        runCatching { current.write(pcm, 0, pcm.size) }
    }

    fun stop() {
        val (oldRecord, oldTrack, oldReader) = synchronized(lock) {
            running = false
            Triple(record, track, reader).also { record = null; track = null; reader = null }
        }
        runCatching { oldRecord?.stop() }
        oldReader?.takeIf { it !== Thread.currentThread() }?.join(500)
        oldRecord?.release()
        runCatching { oldTrack?.stop() }
        oldTrack?.release()
    }

    internal companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_BYTES = 320
        const val VOICE_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION

        fun openRecord(source: Int): AudioRecord {
            val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val created = AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, FRAME_BYTES * 8))
            if (created.state != AudioRecord.STATE_INITIALIZED) {
                created.release()
                throw IllegalStateException("Android could not open the microphone")
            }
            return created
        }

        fun openTrack(usage: Int, bufferBytes: Int = 0): AudioTrack {
            val minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            return AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(minimum, FRAME_BYTES * 8, bufferBytes))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }

        /** Reads whole frames of `size` bytes until `active` turns false or the source fails. */
        fun readPcm(source: AudioRecord, size: Int, active: () -> Boolean, onFrame: (ByteArray) -> Unit) {
            while (active()) {
                val frame = ByteArray(size)
                var filled = 0
                while (filled < size && active()) {
                    val count = source.read(frame, filled, size - filled)
                    if (count < 0) return
                    filled += count
                }
                if (filled == size) onFrame(frame)
            }
        }
    }
}
