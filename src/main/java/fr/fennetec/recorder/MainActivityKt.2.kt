package fr.fennetec.recorder

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.log10
import kotlin.math.sqrt

// Mesure le niveau d'entrée tant que la surveillance est active et le publie sur le thread principal.
private fun recorderScreenMesurerNiveau(
    bufferSize: Int,
    monitoringCommun: Ref.BooleanRef,
    recorderCommun: Ref.ObjectRef<AudioRecord?>,
    handler: Handler,
    dbCommun: MutableState<Float>,
    levelCommun: MutableState<Float>
) {
    val buffer = ShortArray(bufferSize)

    while (monitoringCommun.element) {

        // A read of zero or less, including when no recorder is set, skips the frame without
        // publishing anything.
        val read = recorderCommun.element?.read(buffer, 0, bufferSize) ?: 0

        if (read <= 0) {
            continue
        }

        var strength = 0.0

        for (i in 0 until read) {
            val sample = buffer[i].toDouble()
            strength += sample * sample
        }

        // read > 0 here, so the division is always defined.
        val rms = sqrt(strength / read)

        // Level in dBFS against Short.MAX_VALUE, clamped to [-60, 0]. For example, an RMS of
        // 3276.7 gives -20 dB. Silence is pinned to -60, and a full-scale -32768 run, which is
        // just above 0 dB, is clamped to 0.
        val db = if (rms > 0.0) {
            (20.0 * log10(rms / Short.MAX_VALUE.toDouble())).toFloat()
        } else {
            -60.0f
        }.coerceIn(-60.0f, 0.0f)

        // Maps -60..0 dB linearly onto 0..1. For example, -20 dB gives (40 / 60) ≈ 0.667. The
        // automatic monitoring callback uses the same mapping.
        val level = ((db + 60.0f) / 60.0f).coerceIn(0.0f, 1.0f)

        // State is written on the handler's thread. This loop blocks the thread that calls it
        // until the flag is cleared.
        handler.post {
            dbCommun.value = db
            levelCommun.value = level
        }
    }
}


private fun DisposableEffectScope.recorderScreenSurveillanceAutomatique(
    context: Context,
    recorder: AutoAudioRecorder,
    monitoringState: MutableState<Boolean>,
    paramsState: MutableState<ParametresApp>,
    ecranState: MutableState<EcranApplication>,
    autoStoppedState: MutableState<Boolean>,
    handler: Handler,
    dbState: MutableState<Float>,
    levelState: MutableState<Float>
): DisposableEffectResult {
    // Monitoring runs only when all four conditions hold. A manual stop sets autoStopped to true,
    // which keeps this effect from restarting monitoring.
    val isEnabled = monitoringState.value &&
            paramsState.value.modeAutomatique &&
            ecranState.value == EcranApplication.ENREGISTREUR &&
            !autoStoppedState.value

    if (isEnabled) {

        val device = obtenirDeviceAudio(
            context,
            paramsState.value.entreeAudioId
        )

        recorder.startMonitoring(
            paramsState.value.preEnregistrementSecondes,
            device
        ) { db ->

            handler.post {

                dbState.value = db

                levelState.value =
                    ((db + 60f) / 60f).coerceIn(0f, 1f)
            }
        }
    }

    // Monitoring is stopped on every dispose, even when this pass did not start it.
    return onDispose {
        recorder.stopMonitoring()
    }
}

private fun recorderScreenArreterLecture(
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    currentFileState: MutableState<String>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>
) {
    // Stop and release are guarded separately so that release still runs when stop throws. The
    // state is reset in every case.
    try {
        playerState.value?.stop()
    } catch (_: Exception) {}
    try {
        playerState.value?.release()
    } catch (_: Exception) {}
    playerState.value = null
    isPlayingState.value = false
    isPausedState.value = false
    currentFileState.value = ""
    positionState.value = 0L
    durationState.value = 0L
}

private fun recorderScreenFormaterTempsLecture(millis: Long): String {
    // Negative input shows as 00:00. For example, 3 725 000 ms gives "01:02:05", and 65 000 ms
    // gives "01:05".
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) {
        String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.getDefault(), "%02d:%02d", m, s)
    }
}

private fun recorderScreenLireFichier(
    currentFileState: MutableState<String>,
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    file: File
) {
    // Same file with a live player: toggle between pause and play instead of reopening. Any
    // failure resets playback completely.
    if (currentFileState.value == file.absolutePath && playerState.value != null) {
        try {
            if (playerState.value?.isPlaying == true) {
                playerState.value?.pause()
                isPlayingState.value = false
                isPausedState.value = true
            } else {
                playerState.value?.start()
                isPlayingState.value = true
                isPausedState.value = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            recorderScreenArreterLecture(playerState, isPlayingState, isPausedState, currentFileState, positionState, durationState)
        }
        return
    }

    try {
        recorderScreenArreterLecture(playerState, isPlayingState, isPausedState, currentFileState, positionState, durationState)
        val player = MediaPlayer()
        player.setDataSource(file.absolutePath)
        // prepare() is synchronous. The duration is only valid after it returns.
        player.prepare()
        durationState.value = player.duration.toLong()
        positionState.value = 0L
        // On completion, the position is pinned to the duration so progress shows the end, then
        // the player is released and dropped from state.
        player.setOnCompletionListener {
            positionState.value = durationState.value
            it.release()
            playerState.value = null
            currentFileState.value = ""
            isPlayingState.value = false
            isPausedState.value = false
        }
        player.start()
        playerState.value = player
        currentFileState.value = file.absolutePath
        isPlayingState.value = true
        isPausedState.value = false

    } catch (e: Exception) {
        e.printStackTrace()
        recorderScreenArreterLecture(playerState, isPlayingState, isPausedState, currentFileState, positionState, durationState)
    }
}

private fun recorderScreenDeplacerLecture(
    playerState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    offsetMs: Long
) {
    // Without a player, seeking does nothing.
    val player = playerState.value ?: return

    // The seek target is computed from the tracked position, not the player's, and clamped to [0,
    // duration]. For example, 5000 - 10000 gives 0.
    val currentPosition = positionState.value + offsetMs
    val safeDuration = durationState.value

    val newPosition = currentPosition
        .coerceIn(0L, safeDuration)

    try {
        player.seekTo(newPosition.toInt())
        // The position is updated only if seekTo did not throw.
        positionState.value = newPosition
    } catch (_: Exception) {
    }
}

private fun recorderScreenPartagerFichier(
    context: Context,
    file: File,
    title: String
) {
    try {
        // Le titre fourni sert de nom au fichier partagé
        val baseFileName = if (title.isNotBlank()) title.trim() else "Enregistrement"
        // Characters that are invalid in file names become '_'. For example, "a/b:c" gives
        // "a_b_c".
        val finalFileName = baseFileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val shareDir = File(context.cacheDir, "partage")
        if (!shareDir.exists()) shareDir.mkdirs()
        // The share folder is emptied on every share, so it holds only the latest copy.
        shareDir.listFiles()?.forEach { it.delete() }
        // A source file without an extension is shared as .m4a.
        val extension = file.extension.lowercase().ifBlank { "m4a" }
        val shareFile = File(shareDir, "$finalFileName.$extension")

        file.copyTo(shareFile, overwrite = true)
        // The authority must match the FileProvider declared as packageName + ".fileprovider",
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            shareFile
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // Anything not ending in .wav is declared as audio/mp4.
            type = if (file.extension.equals("wav", ignoreCase = true)) {
                "audio/wav"
            } else {
                "audio/mp4"
            }
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "Titre : $finalFileName")

            putExtra(Intent.EXTRA_TITLE, "$finalFileName.${file.extension.lowercase()}")
            // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
            // read the URI.
            clipData = ClipData.newRawUri(
                "$finalFileName.${file.extension.lowercase()}",
                uri
            )

            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(Intent.createChooser(shareIntent, "Partager l'enregistrement"))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenDemarrerEnregistrement(
    dir: File,
    context: Context,
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    currentFileState: MutableState<String>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    paramsState: MutableState<ParametresApp>,
    recorderState: MutableState<MediaRecorder?>,
    currentFileRecordState: MutableState<File?>,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    sessionStartMsState: MutableState<Long>,
    hasValidSessionState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>
) {
    try {
        recorderScreenArreterLecture(playerState,
            isPlayingState,
            isPausedState,
            currentFileState,
            positionState,
            durationState)

        // The name is unique only to the second. Two starts within the same second target the same
        // file.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
        val outputFile = File(dir, "Enregistrement_$timestamp.m4a")

        // MediaRecorder requires this order: source, then output format, then encoder and its
        // settings, then the output file, prepare and start. Any call out of order throws.
        val recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            // setPreferredDevice exists only from API 28. Below that, the default input is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val device = obtenirDeviceAudio(
                    context,
                    paramsState.value.entreeAudioId
                )
                if (device != null) {
                    setPreferredDevice(device)
                }
            }
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(128000)
            setOutputFile(outputFile.absolutePath)
            prepare()
            start()
        }

        // State is published only after start succeeds. On an exception, only the stopped playback
        // has changed.
        recorderState.value = recorder
        currentFileRecordState.value = outputFile

        elapsedMsState.value = 0L
        pausedOffsetMsState.value = 0L
        sessionStartMsState.value = System.currentTimeMillis()

        // A new session always starts as not yet valid.
        hasValidSessionState.value = false
        isPausedRecordingState.value = false
        isRecordingState.value = true

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenDemarrerEnregistrementAutomatique(
    dir: File,
    recorder: AutoAudioRecorder,
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    currentFileState: MutableState<String>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    currentFileRecordState: MutableState<File?>,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    sessionStartMsState: MutableState<Long>,
    isPausedRecordingState: MutableState<Boolean>,
    hasValidSessionState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>
) {
    try {
        recorderScreenArreterLecture(playerState,
            isPlayingState,
            isPausedState,
            currentFileState,
            positionState,
            durationState)

        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
        val outputFile = File(dir, "Enregistrement_$timestamp.wav")
        // If the automatic recorder refuses to start, the state stays unchanged, apart from the
        // playback that was already stopped.
        val ok = recorder.startRecording(outputFile)
        if (!ok) return

        currentFileRecordState.value = outputFile
        elapsedMsState.value = 0L
        pausedOffsetMsState.value = 0L
        sessionStartMsState.value = System.currentTimeMillis()

        isPausedRecordingState.value = false
        hasValidSessionState.value = false
        isRecordingState.value = true

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenMettreEnPause(
    recorder: AutoAudioRecorder,
    paramsState: MutableState<ParametresApp>,
    isAutoRecordingState: MutableState<Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    hasValidSessionState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>
) {
    try {
        if (paramsState.value.modeAutomatique) {

            // In automatic mode, the recorder is paused only while an automatic recording is
            // active, but the pause state below is set either way.
            if (isAutoRecordingState.value) {

                recorder.pauseRecording()
            }

        } else {

            recorderState.value?.pause()
        }

        // The time elapsed so far is kept as the offset, because resuming restarts sessionStart
        // from the current clock.
        pausedOffsetMsState.value = elapsedMsState.value
        hasValidSessionState.value = false
        isPausedRecordingState.value = true

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenReprendre(
    recorder: AutoAudioRecorder,
    paramsState: MutableState<ParametresApp>,
    isAutoRecordingState: MutableState<Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    sessionStartMsState: MutableState<Long>,
    isPausedRecordingState: MutableState<Boolean>
) {
    try {
        if (paramsState.value.modeAutomatique) {

            // When no automatic recording is active, resuming only discards the pre-roll buffer.
            if (isAutoRecordingState.value) {

                recorder.resumeRecording()

            } else {

                // Vider le pré-enregistrement.
                recorder.clearPreRoll()
            }

        } else {

            recorderState.value?.resume()
        }

        sessionStartMsState.value = System.currentTimeMillis()

        isPausedRecordingState.value = false

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenTerminerEnregistrement(
    recorder: AutoAudioRecorder,
    paramsState: MutableState<ParametresApp>,
    autoRecordingActiveState: MutableState<Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    isRecordingState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>,
    hasValidSessionState: MutableState<Boolean>,
    dbLevelState: MutableState<Float>,
    normalizedLevelState: MutableState<Float>,
    dbLabelState: MutableState<String>,
    elapsedMsLabelState: MutableState<String>,
    autoStoppedState: MutableState<Boolean>
) {
    if (paramsState.value.modeAutomatique) {
        autoRecordingActiveState.value = false
    }
    if (paramsState.value.modeAutomatique) {

        try {
            recorder.stopRecording()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    } else {

        try {
            recorderState.value?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Release is attempted even when stop has thrown, then the reference is dropped.
        try {
            recorderState.value?.release()
        } catch (_: Exception) {
        }

        recorderState.value = null
    }

    isRecordingState.value = false
    isPausedRecordingState.value = false
    hasValidSessionState.value = false
    dbLevelState.value = -60f
    normalizedLevelState.value = 0f
    dbLabelState.value = ""
    elapsedMsLabelState.value = ""
    // Setting this blocks automatic monitoring until the automatic termination path resets it to
    // false.
    autoStoppedState.value = true
}

private fun recorderScreenTerminerEnregistrementAutomatique(
    recorder: AutoAudioRecorder,
    cancel: Boolean,
    autoRecordingActiveState: MutableState<Boolean>,
    autoStoppedState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>,
    hasValidSessionState: MutableState<Boolean>,
    dbLevelState: MutableState<Float>,
    normalizedLevelState: MutableState<Float>,
    sessionElapsedMsState: MutableLongState,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    sessionStartMsState: MutableLongState,
    currentFileRecordState: MutableState<File?>,
    lastRecordedFileState: MutableState<File?>,
    dbLabelState: MutableState<String>,
    elapsedMsLabelState: MutableState<String>,
    dir: File,
    context: Context,
    listState: MutableState<List<EnregistrementInfo>>
) {
    // Stop only if an automatic session is active and auto mode was not stopped.
    if (!autoRecordingActiveState.value || autoStoppedState.value) return

    // finalFile is null when stopRecording throws, and also whenever it returns null.
    val finalFile = try {
        recorder.stopRecording()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    isRecordingState.value = false
    isPausedRecordingState.value = false
    hasValidSessionState.value = false

    dbLevelState.value = -60f
    normalizedLevelState.value = 0f

    // Accumulate the completed session duration unless cancelled or no file was produced.
    if (!cancel && finalFile != null) {
        // sessionElapsedMs accumulates across sessions. A cancelled or failed session adds
        // nothing, but the per-session counters are reset in every case.
        sessionElapsedMsState.value += elapsedMsState.value
    }

        elapsedMsState.value = 0L
        pausedOffsetMsState.value = 0L
        sessionStartMsState.value = 0L

    // Without a final file, the partial output is deleted. This must happen before
    // currentFileRecord is cleared below.
    if (finalFile == null) {
        try {
            currentFileRecordState.value?.delete()
        } catch (_: Exception) {}
        lastRecordedFileState.value = null
    } else {
        lastRecordedFileState.value = finalFile
    }
    currentFileRecordState.value = null

    dbLabelState.value = ""
    elapsedMsLabelState.value = ""

    // Rearms automatic monitoring after an automatic session ends, unlike the manual stop, which
    // leaves it blocked.
    autoStoppedState.value = false

    // Actualiser la liste des enregistrements
    recorderScreenActualiserListe(dir, currentFileRecordState, context, listState)
}
