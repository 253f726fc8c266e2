/*
 * Captures mono 16-bit PCM at 44100 Hz on a background thread, reports a level in dB for each
 * buffer read and writes WAV files on demand. startMonitoring must run first: it opens the
 * AudioRecord and starts the capture loop, which also fills a circular pre-roll buffer with the
 * latest samples. startRecording writes a placeholder header and the pre-roll, after which the
 * loop appends live samples; pauseRecording and resumeRecording gate those appends. stopRecording
 * patches the header with the final data length. The buffer and file state are guarded by lock,
 * shared by the capture thread and callers.
 */
package fr.fennetec.recorder

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.log10
import kotlin.math.sqrt

class AutoAudioRecorder {
    private val sampleRate = 44100
    private val channels = 1
    private val bitsPerSample = 16

    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null
    private var wavFile: RandomAccessFile? = null
    private var outputFile: File? = null
    /**
     * Counts PCM bytes written after the header; stopRecording uses it to patch the size fields.
     */
    private var dataBytesWritten = 0L
    private val lock = Any()
    /**
     * Circular buffer sized by startMonitoring; an empty array means pre-roll is disabled.
     */
    private var preRollSamples = ShortArray(0)
    private var preRollWriteIndex = 0
    /**
     * Becomes true once the write index has wrapped, meaning every slot holds a valid sample.
     */
    private var preRollFilled = false
    // Samples heard since the pause began; resuming replays no more than these.
    private var pausedSamples = 0

    /**
     * The capture thread reads these flags outside the lock, so they are volatile.
     */
    @Volatile
    private var monitoring = false

    @Volatile
    private var recording = false

    @Volatile
    private var paused = false

    fun startMonitoring(
        preRollSeconds: Float,
        preferredDevice: AudioDeviceInfo?,
        onLevelDb: (Float) -> Unit
    ) {
        // Restarting first finishes any recording and tears down the previous capture.
        stopMonitoring()

        val safePreRoll = preRollSeconds.coerceIn(0f, 5f)
        // For example, 2.5 s gives 110250 samples, and the 5 s cap gives at most 220500.
        val preRollSize = (sampleRate * safePreRoll).toInt()
        synchronized(lock) {
            preRollSamples = ShortArray(preRollSize)
            preRollWriteIndex = 0
            preRollFilled = false
        }

        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a non-positive error code for an unsupported configuration, and
        // monitoring then never starts.
        if (minBuffer <= 0) return

        // bufferSize counts samples for reads, while AudioRecord takes bytes, hence ×2 for 16-bit;
        // a 3584-byte minimum gives max(1792, 2048) = 2048 samples, or 4096 bytes.
        val bufferSize = maxOf(minBuffer / 2, 2048)
        val ar = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize * 2
        )

        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            return
        }

        // If routing to the preferred device throws, capture continues on the default route.
        preferredDevice?.let { device ->
            try {
                ar.setPreferredDevice(device)
            } catch (_: Exception) {
            }
        }

        // monitoring is set before the thread starts so its loop condition is already true.
        audioRecord = ar
        monitoring = true

        try {
            ar.startRecording()
        } catch (_: Exception) {
            monitoring = false
            ar.release()
            audioRecord = null
            return
        }

        captureThread = Thread {
            val buffer = ShortArray(bufferSize)

            // The loop ends when stopMonitoring clears monitoring; a failed read counts as zero
            // samples and is simply retried.
            while (monitoring) {
                val read = try {
                    ar.read(buffer, 0, buffer.size)
                } catch (_: Exception) {
                    0
                }
                if (read <= 0) continue

                var sum = 0.0
                for (i in 0 until read) {
                    val v = buffer[i].toDouble()
                    sum += v * v
                }

                // For example, an RMS of 3276.7 gives 20·log10(0.1) = -20 dB, and silence is
                // floored at -60 dB.
                val rms = sqrt(sum / read)
                val db = if (rms <= 0.0) -60f else {
                    (20.0 * log10(rms / 32767.0)).toFloat().coerceIn(-60f, 0f)
                }
                // The callback runs on the capture thread and outside the lock.
                onLevelDb(db)

                synchronized(lock) {
                    // Pre-roll is fed on every read, even while recording, so a later resume can
                    // replay the newest audio.
                    addToPreRoll(buffer, read)
                    if (recording && !paused) {
                        try {
                            writeSamples(buffer, read)
                        } catch (_: Exception) {
                            // A failed write, e.g. on a full disk, ends the recording with what
                            // is already written.
                            stopRecording()
                        }
                    } else if (paused) {
                        // Only samples heard while paused are counted, which limits how much
                        // resume replays.
                        pausedSamples += read
                    }
                }
            }
        }.apply {
            name = "FenneTec-AutoAudio"
            start()
        }
    }

    fun startRecording(file: File): Boolean {
        synchronized(lock) {
            // Recording requires active monitoring, and a second call while already recording
            // returns false.
            if (!monitoring || recording) return false
            return try {
                outputFile = file
                // setLength(0) truncates any existing file before the new header is written.
                wavFile = RandomAccessFile(file, "rw").apply {
                    setLength(0)
                }
                // The header is written with a zero data length here and patched in stopRecording.
                writeWavHeader(wavFile, 0L)
                dataBytesWritten = 0L

                // The whole pre-roll, oldest sample first, is written ahead of the live audio.
                val preRoll = snapshotPreRoll()
                if (preRoll.isNotEmpty()) {
                    writeSamples(preRoll, preRoll.size)
                }

                paused = false
                recording = true
                true
            } catch (_: Exception) {
                // On failure all recording state is reset so a later call can start cleanly.
                try {
                    wavFile?.close()
                } catch (_: Exception) {
                }
                wavFile = null
                outputFile = null
                recording = false
                paused = false
                false
            }
        }
    }

    fun pauseRecording() {
        synchronized(lock) {
            // The counter resets only when a pause begins, so calling pause again does not shorten
            // the replay.
            if (recording && !paused) pausedSamples = 0
            if (recording) paused = true
        }
    }

    fun resumeRecording(preRollSeconds: Float = 0f) {
        synchronized(lock) {
            if (recording) {
                // Writes the newest seconds of pre-roll captured during the pause, limited by the
                // buffer size and by the samples heard since the pause began.
                if (paused && preRollSeconds > 0f) {
                    // For example, resuming with 1 s after a 0.5 s pause gives min(44100, buffer
                    // size, about 22050), so about 22050 samples are written.
                    val preRoll = snapshotRecentPreRoll(preRollSeconds)
                    if (preRoll.isNotEmpty()) {
                        try {
                            writeSamples(preRoll, preRoll.size)
                        } catch (_: Exception) {
                            // synchronized is reentrant, so stopping from inside the lock is
                            // allowed; a failed write ends the recording.
                            stopRecording()
                        }
                    }
                }
                paused = false
            }
        }
    }

    fun clearPreRoll() {
        synchronized(lock) {
            preRollWriteIndex = 0
            preRollFilled = false
            // Resetting the index and flag makes the next snapshot empty until new samples arrive.
            preRollSamples.fill(0)
        }
    }

    /**
     * Reads the volatile flag without taking the lock.
     */
    fun isRecording(): Boolean = recording

    fun stopRecording(): File? {
        synchronized(lock) {
            // Returns null if no recording is active, and the finished file otherwise.
            if (!recording) return null

            val result = outputFile
            recording = false
            paused = false

            try {
                wavFile?.let {
                    // Seeks back to the start and rewrites the header with the real data length
                    // before closing.
                    writeWavHeader(it, dataBytesWritten)
                    it.close()
                }
            } catch (_: Exception) {
            } finally {
                wavFile = null
                outputFile = null
                dataBytesWritten = 0L
            }

            return result
        }
    }

    fun stopMonitoring() {
        // Any recording is finished under the lock before capture is torn down.
        synchronized(lock) {
            if (recording) {
                stopRecording()
            }
        }

        // Clearing the flag ends the loop; stop() unblocks a pending read, and join waits at most
        // 500 ms before the recorder is released.
        monitoring = false

        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }
        try {
            captureThread?.join(500)
        } catch (_: Exception) {
        }
        try {
            audioRecord?.release()
        } catch (_: Exception) {
        }

        audioRecord = null
        captureThread = null
    }

    // Tampon circulaire conservant les derniers échantillons captés
    private fun addToPreRoll(buffer: ShortArray, count: Int) {
        // Does nothing when pre-roll was sized to 0 seconds.
        if (preRollSamples.isEmpty()) return

        for (index in 0 until count) {
            preRollSamples[preRollWriteIndex] = buffer[index]
            preRollWriteIndex += 1
            if (preRollWriteIndex >= preRollSamples.size) {
                preRollWriteIndex = 0
                preRollFilled = true
            }
        }
    }

    private fun snapshotPreRoll(): ShortArray {
        if (preRollSamples.isEmpty()) return ShortArray(0)
        // Before the first wrap, slots 0 up to the write index hold the samples in order.
        if (!preRollFilled) {
            return preRollSamples.copyOfRange(0, preRollWriteIndex)
        }

        // After a wrap, the oldest sample sits at the write index; with size 5 and index 2 the
        // result is slots 2, 3, 4, then 0, 1.
        val result = ShortArray(preRollSamples.size)
        val firstPartSize = preRollSamples.size - preRollWriteIndex
        System.arraycopy(preRollSamples, preRollWriteIndex, result, 0, firstPartSize)
        if (preRollWriteIndex > 0) {
            System.arraycopy(preRollSamples, 0, result, firstPartSize, preRollWriteIndex)
        }
        return result
    }

    private fun snapshotRecentPreRoll(seconds: Float): ShortArray {
        val source = snapshotPreRoll()
        if (source.isEmpty()) return source

        val requestedSamples = (sampleRate * seconds.coerceAtLeast(0f)).toInt()
        // The result is capped by the request, by the buffer contents and by the samples heard
        // during the pause.
        val resultSize = minOf(requestedSamples, source.size, pausedSamples)
        if (resultSize <= 0) return ShortArray(0)

        return source.copyOfRange(source.size - resultSize, source.size)
    }

    private fun writeSamples(samples: ShortArray, count: Int) {
        val file = wavFile ?: return
        // Each sample becomes two little-endian bytes, e.g. -2 (0xFFFE) is written as FE then FF.
        val bytes = ByteArray(count * 2)
        var byteIndex = 0
        for (sampleIndex in 0 until count) {
            val value = samples[sampleIndex].toInt()
            bytes[byteIndex++] = (value and 0xFF).toByte()
            bytes[byteIndex++] = ((value shr 8) and 0xFF).toByte()
        }
        file.write(bytes)
        dataBytesWritten += bytes.size
    }

    private fun writeWavHeader(file: RandomAccessFile?, dataLength: Long) {
        if (file == null) return

        // 44100 × 1 × 16 / 8 = 88200 bytes per second, and each frame is 2 bytes.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8

        file.seek(0)
        file.writeBytes("RIFF")
        // The RIFF size counts the 36 header bytes that follow this field plus the data.
        file.writeIntLE(36L + dataLength)
        file.writeBytes("WAVE")
        file.writeBytes("fmt ")
        // A 16-byte fmt chunk with format tag 1, meaning uncompressed PCM.
        file.writeIntLE(16L)
        file.writeShortLE(1)
        file.writeShortLE(channels)
        file.writeIntLE(sampleRate.toLong())
        file.writeIntLE(byteRate.toLong())
        file.writeShortLE(blockAlign)
        file.writeShortLE(bitsPerSample)
        file.writeBytes("data")
        file.writeIntLE(dataLength)
    }

    /**
     * Writes only the low 32 bits, least significant byte first.
     */
    private fun RandomAccessFile.writeIntLE(value: Long) {
        write((value and 0xFF).toInt())
        write(((value shr 8) and 0xFF).toInt())
        write(((value shr 16) and 0xFF).toInt())
        write(((value shr 24) and 0xFF).toInt())
    }

    private fun RandomAccessFile.writeShortLE(value: Int) {
        write(value and 0xFF)
        write((value shr 8) and 0xFF)
    }
}
