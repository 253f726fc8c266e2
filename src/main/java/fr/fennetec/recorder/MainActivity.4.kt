package fr.fennetec.recorder

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
fun RowScope.pauseLabel(isPaused: MutableState<Boolean>) {
    // The label shows the action the button will perform, so it reads "Reprendre" while paused.
    Text(if (recorderScreenLambda46(isPaused)) "Reprendre" else "Pause")
}

// In automatic mode a tap stops a running recording, or otherwise re-arms the voice detector
// and reopens the last recorded file's details.
fun handleRecordingTap(
    detector: VoiceDetector,
    context: Context,
    parametres: MutableState<ParametresApp>,
    isWaiting: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    recorder: AutoAudioRecorder,
    state3: MutableState<String>,
    isSpeaking: MutableState<Boolean>,
    state5: MutableState<Boolean>,
    state6: MutableState<String>,
    state7: MutableState<Long>,
    state8: MutableState<String>,
    state9: MutableState<String>,
    state10: MutableState<Boolean>,
    voiceState: MutableState<EtatDetectionVoix>,
    lastFile: MutableState<File?>,
    currentFile: MutableState<File?>
) {
    if (recorderScreenLambda23(parametres).modeAutomatique) {
        // The waiting flag is cleared before either branch runs.
        recorderScreenLambda29(isWaiting, false)
        if (recorderScreenLambda43(isRecording)) {
            recorderScreenTerminerEnregistrement(recorder, parametres, isWaiting, state3, isRecording, isSpeaking, state5, state6, state7, state8, state9, state10)
        } else {
            // Re-arming order: speaking flag off, detector reset, then the voice state goes back
            // to waiting.
            recorderScreenLambda47(isSpeaking, false)
            detector.reinitialiser()
            recorderScreenLambda32(voiceState, EtatDetectionVoix.EN_ATTENTE)
            val file = recorderScreenLambda91(lastFile)
            // The last file may have been deleted since it was recorded; in that case the details
            // are left unchanged.
            if (file != null && file.exists()) {
                recorderScreenLambda89(currentFile, file)
                recorderScreenLambda101(state8, obtenirTitre(context, file))
                recorderScreenLambda104(state9, obtenirNotes(context, file))
                recorderScreenLambda95(state10, true)
            }
        }
    } else {
        // In manual mode every tap ends the recording, whether or not one is running.
        recorderScreenTerminerEnregistrement(recorder, parametres, isWaiting, state3, isRecording, isSpeaking, state5, state6, state7, state8, state9, state10)
    }
}

fun refreshAndShowList(
    file: File,
    fileState: MutableState<File>,
    context: Context,
    items: MutableState<List<EnregistrementInfo>>,
    screen: MutableState<EcranApplication>
) {
    // The list is refreshed before the screen switches, so it is current when first shown.
    recorderScreenActualiserListe(file, fileState, context, items)
    recorderScreenLambda21(screen, EcranApplication.LISTE)
}

fun showSettings(screen: MutableState<EcranApplication>) {
    recorderScreenLambda21(screen, EcranApplication.PARAMETRES)
}

fun exitApplication(
    context: Context,
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPaused: MutableState<Boolean>,
    title: MutableState<String>,
    position: MutableState<Long>,
    duration: MutableState<Long>
) {
    // Playback is stopped first. If the context is not an Activity, playback still stops but
    // nothing is finished.
    recorderScreenArreterLecture(player, isPlaying, isPaused, title, position, duration)
    (context as? Activity)?.finishAffinity()
}

fun LazyListScope.recorderList(
    list: List<EnregistrementInfo>, screen: MutableState<EcranApplication>, player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>, isPaused: MutableState<Boolean>, title: MutableState<String>,
    position: MutableState<Long>, duration: MutableState<Long>, selectedPaths: MutableState<Set<String>>,
    state8: MutableState<Boolean>, state9: MutableState<Boolean>, state10: MutableState<Boolean>, context: Context,
    state11: MutableState<Long?>, state12: MutableState<Long?>, state13: MutableState<File?>
) {
    item { mainActivityLambda603252582() }
    item {
        Button(
            onClick = remember(screen) {
                {
                    // Leaving the list stops playback and clears the selection, so neither carries
                    // over to the recorder screen.
                    recorderScreenArreterLecture(player, isPlaying, isPaused, title, position, duration)
                    recorderScreenLambda122(selectedPaths, emptySet())
                    recorderScreenLambda21(screen, EcranApplication.ENREGISTREUR)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) { mainActivityLambda1461992735() }
    }
    // A non-empty selection replaces the single item below with a count, bulk select/clear buttons
    // and the selection action row.
    if (recorderScreenLambda121(selectedPaths).isNotEmpty()) {
        item {
            Text(
                text = "${recorderScreenLambda121(selectedPaths).size} sélectionné(s)",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = remember(list) {
                        {
                            // Selection is kept as absolute paths, the same form the per-card
                            // membership check uses, so select-all marks every card in the current
                            // list.
                            val paths = list.map { it.fichier.absolutePath }.toSet()
                            recorderScreenLambda122(selectedPaths, paths)
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { mainActivityLambda14299970() }
                OutlinedButton(
                    onClick = remember { { recorderScreenLambda122(selectedPaths, emptySet()) } },
                    modifier = Modifier.weight(1f)
                ) { mainActivityLambda780438297() }
            }
        }
        item { recorderScreenLambda247(state8, selectedPaths) }
    } else {
        item { mainActivityLambda832439618() }
    }
    item { recorderScreenLambda250(state9) }
    item { recorderScreenLambda258(state10) }
    item { mainActivityLambda528464748() }
    item {
        recorderScreenLambda268(context, state11, state12)
    }
    // This extra item appears only while at least one of the two values is set.
    if (recorderScreenLambda115(state11) != null || recorderScreenLambda118(state12) != null) {
        item { recorderScreenLambda271(state11, state12) }
    }
    // An empty list gets one placeholder item, so items() is never called with a count of zero.
    if (list.isEmpty()) item { mainActivityLambda812521485() }
    else items(
        count = list.size,
        key = { recorderScreenKey272(list[it]) }
    ) { index ->
        recorderScreenLambda247ItemContent(
            list = list,
            selectedPaths = selectedPaths,
            state13 = state13,
            index = index
        )
    }
    item { mainActivityLambda1098736554() }
}

@Composable
internal fun LazyItemScope.recorderScreenLambda247ItemContent(list: List<EnregistrementInfo>, selectedPaths: MutableState<Set<String>>, state13: MutableState<File?>, index: Int) {
    val item = list[index]
    val selected = item.fichier.absolutePath in recorderScreenLambda121(selectedPaths)
    // Cards are numbered in reverse, so with 5 recordings the first card shows 5 and the last
    // shows 1.
    RecordingCard(item = item, index = list.size - index, selected = selected, onSelect = { recorderScreenLambda123(selectedPaths, item) }, onPlay = { recorderScreenLambda248(state13, item) }, onPrintPdf = { recorderScreenLambda260(state13, item) }, onPrintTxt = { recorderScreenLambda262(state13, item) }, onShare = { recorderScreenLambda264(item) }, onRename = { recorderScreenLambda266(state13, item) }, onDelete = { recorderScreenOnDeleteRecording?.invoke(item) })
}
