/*
 * Clears the shared active flag, then stops and releases the shared AudioRecord when a Compose
 * effect is disposed.
 */
package fr.fennetec.recorder

import android.media.AudioRecord
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class AudioRecordDisposer(
    private val actif: Ref.BooleanRef,
    private val audioRecord: Ref.ObjectRef<AudioRecord?>,
) : DisposableEffectResult {
    override fun dispose() {
        actif.element = false
        try {
            // Stop errors are swallowed so release still runs.
            audioRecord.element?.stop()
        } catch (_: Exception) {
        }
        audioRecord.element?.release()
    }
}
