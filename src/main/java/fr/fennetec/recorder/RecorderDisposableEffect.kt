/*
 * Cleanup run when the recorder screen's effect is disposed. It stops playback through the shared
 * playback states, releases the MediaRecorder, then stops automatic monitoring.
 */
package fr.fennetec.recorder

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecorderDisposableEffect(
    private val autoAudioRecorder: AutoAudioRecorder,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val lectureEnCours: MutableState<Boolean>,
    private val lectureEnPause: MutableState<Boolean>,
    private val fichierLecture: MutableState<String>,
    private val positionLectureMs: MutableState<Long>,
    private val dureeLectureMs: MutableState<Long>,
    private val mediaRecorder: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Hands the player and every playback state to the shared stop routine.
        recorderScreenArreterLecture(
            mediaPlayer,
            lectureEnCours,
            lectureEnPause,
            fichierLecture,
            positionLectureMs,
            dureeLectureMs
        )
        // Each release step is guarded separately, so a failure in one does not prevent monitoring
        // from being stopped.
        try {
            mediaRecorder.value?.release()
        } catch (_: Exception) {
        }
        try {
            autoAudioRecorder.stopMonitoring()
        } catch (_: Exception) {
        }
    }
}
