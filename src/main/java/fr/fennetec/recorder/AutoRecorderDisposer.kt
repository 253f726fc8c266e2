/*
 * Compose effect cleanup that ends the AutoAudioRecorder's monitoring when the effect leaves
 * composition.
 */
package fr.fennetec.recorder

import androidx.compose.runtime.DisposableEffectResult

internal class AutoRecorderDisposer(
    private val autoAudioRecorder: AutoAudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        autoAudioRecorder.stopMonitoring()
    }
}
