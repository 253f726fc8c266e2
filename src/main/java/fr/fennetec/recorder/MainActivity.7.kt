package fr.fennetec.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
private fun RecorderScreen(viewModel: GpsRecorderViewModel = viewModel()) {
    Surface(modifier = Modifier.fillMaxWidth()) {
        // The column scrolls so that the buttons stay reachable when the content is taller than
        // the screen.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Text("Date : ${info.dateHeure}")
            Text("Durée : ${info.duree}")
            // A blank or whitespace-only note hides the whole section, heading included.
            if (info.notes.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text("Notes", fontWeight = FontWeight.Bold)
                Text(info.notes)
            }
            Spacer(Modifier.height(18.dp))
            // The same button toggles between playing and stopping. A recording counts as playing
            // only when `playing` equals its absolute path. The lambda is keyed on `info` so that
            // it follows the recording being shown.
            Button(
                onClick = remember(info) { { if (playing == info.fichier.absolutePath) stopPlayback() else playEnregistrement(info) } },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Icon(if (playing == info.fichier.absolutePath) Icons.Default.Stop else Icons.Default.PlayArrow, null)
                    Spacer(Modifier.width(6.dp))
                    Text(if (playing == info.fichier.absolutePath) "Arrêter l’écoute" else "Écouter")
                }
            )
            // The seek controls appear only for the recording currently playing, matched by path
            // as the button above does.
            if (playing == info.fichier.absolutePath) {
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // SpaceBetween puts the position at the left edge and the total duration at
                    // the right.
                    Text(playback_position.formaterTempsLecture(), fontSize = 13.sp)
                    Text(playback_duration.formaterTempsLecture(), fontSize = 13.sp)
                }
                // Both the range and the value are clamped to a minimum of 1 ms, so a zero
                // duration gives a 0..1 slider instead of an empty range, and a position past the
                // end is drawn at the end.
                Slider(
                    value = playback_position.toFloat().coerceIn(0f, playback_duration.coerceAtLeast(1L).toFloat()),
                    onValueChange = remember { { value -> setPlaybackProgress(value, playback_duration) } },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..playback_duration.coerceAtLeast(1L).toFloat(),
                    steps = 0
                )
                // Each of the three buttons has weight 1f, so they share the row width equally.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = remember { { seekToPreviousPlaybackPosition(playback_position, playback_duration) } },
                        modifier = Modifier.weight(1f),
                        content = {
                            Icon(Icons.Default.Replay10, null)
                            Spacer(Modifier.width(8.dp))
                            Text("10 s")
                        }
                    )
                    OutlinedButton(
                        onClick = remember { { stopPlayback() } },
                        modifier = Modifier.weight(1f),
                        content = {
                            Icon(Icons.Default.Stop, null)
                            Spacer(Modifier.width(8.dp))
                            Text("Arrêter")
                        }
                    )
                    OutlinedButton(
                        onClick = remember { { seekToNextPlaybackPosition(playback_position, playback_duration) } },
                        modifier = Modifier.weight(1f),
                        content = {
                            Text("10 s")
                            Spacer(Modifier.width(8.dp))
                            Icon(Icons.Default.Forward10, null)
                        }
                    )
                }
            }
            Spacer(Modifier.height(7.dp))
            // The editor fields are filled from the current notes and the file name without its
            // extension before the dialog is shown, so it opens on the saved values.
            OutlinedButton(
                onClick = remember(info) { { descriptionInput.value = info.notes; title.value = info.fichier.nameWithoutExtension; showUnified.value = true } },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Icon(Icons.Default.Edit, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Modifier le titre et la description")
                }
            )
            Spacer(Modifier.height(7.dp))
            // Keyed on both `context` and `info` so that a share always uses the current pair.
            OutlinedButton(
                onClick = remember(context, info) { { prepareShareRecording(context, info) } },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Icon(Icons.Default.Share, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Partager l’enregistrement")
                }
            )
            Spacer(Modifier.height(7.dp))
            OutlinedButton(
                onClick = remember { { showAdvancedActions.value = true } },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Icon(Icons.Default.MoreVert, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Plus d’options...")
                }
            )
        }
    }
}
