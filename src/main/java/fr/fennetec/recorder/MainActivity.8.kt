package fr.fennetec.recorder

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The first launcher feeds title dictation and the second feeds notes dictation. Swapping them
 * sends the text to the wrong field.
 */
@Composable
fun editionContent(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    launcher1: ManagedActivityResultLauncher<Intent, ActivityResult>,
    titreState: MutableState<String>,
    notesState: MutableState<String>
) {
    // The column scrolls so the buttons stay reachable when the notes field grows to seven lines.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        val titreText = titreState.value
        val titreModifier = Modifier.fillMaxWidth()
        OutlinedTextField(
            value = titreText,
            onValueChange = { titreState.value = it },
            modifier = titreModifier,
            label = { Text("Titre") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { dicterTitreModification(launcher) },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Dicter le titre") }
        )
        Spacer(Modifier.height(14.dp))
        val notesText = notesState.value
        val notesModifier = Modifier.fillMaxWidth()
        // The notes field is between four and seven lines tall.
        OutlinedTextField(
            value = notesText,
            onValueChange = { notesState.value = it },
            modifier = notesModifier,
            label = { Text("Notes") },
            maxLines = 7,
            minLines = 4
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { dicterNotesModification(launcher1) },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Dicter les notes") }
        )
    }
}

@Composable
fun avancerLabel(parametresState: MutableState<ParametresApp>) {
    Text(
        parametresState.value.avanceReculLectureSecondes.toString()
                + " s ↷"
    )
}

@Composable
fun reculerLabel(parametresState: MutableState<ParametresApp>) {
    Text(
        "↶ " + parametresState.value.avanceReculLectureSecondes
                + " s"
    )
}

@Composable
fun lireButtonLabel(
    info: EnregistrementInfo,
    fichierState: MutableState<String>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>
) {
    // The pause and resume labels apply only to the recording whose file is currently loaded.
    // Every other recording always shows "Lire".
    val current = fichierState.value == info.fichier.absolutePath
    Text(
        if (!current) "▶ Lire" else (if (lectureState.value) "⏸ Pause" else if (pauseState.value) "▶ Reprendre" else "▶ Lire")
    )
}

@Composable
fun stopButton(
    lecteurState: MutableState<MediaPlayer?>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>,
    fichierState: MutableState<String>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>,
    infoState: MutableState<EnregistrementInfo?>
) {
    // Playback is stopped before the selected recording is cleared, so closing never leaves the
    // player running.
    TextButton(
        onClick = {
            arreterLecture(
                lecteurState,
                lectureState,
                pauseState,
                fichierState,
                positionState,
                dureeState
            )
            infoState.value = null
        },
        content = { Text("Fermer") }
    )
}

fun lireClick(
    info: EnregistrementInfo,
    fichierState: MutableState<String>,
    lecteurState: MutableState<MediaPlayer?>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    lireFichier(
        fichierState,
        lecteurState,
        lectureState,
        pauseState,
        positionState,
        dureeState,
        info.fichier
    )
}

fun arreterClick(
    lecteurState: MutableState<MediaPlayer?>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>,
    fichierState: MutableState<String>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    arreterLecture(
        lecteurState,
        lectureState,
        pauseState,
        fichierState,
        positionState,
        dureeState
    )
}

fun reculerClick(
    parametresState: MutableState<ParametresApp>,
    lecteurState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    // The seconds setting is converted to milliseconds and negated, so 10 s becomes a -10000 ms
    // move.
    deplacerLecture(
        lecteurState,
        positionState,
        dureeState,
        (-parametresState.value.avanceReculLectureSecondes.toLong() * 1000L)
    )
}

fun avancerClick(
    parametresState: MutableState<ParametresApp>,
    lecteurState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    // Same conversion as reculerClick without the sign: 10 s becomes +10000 ms.
    deplacerLecture(
        lecteurState,
        positionState,
        dureeState,
        (parametresState.value.avanceReculLectureSecondes * 1000L)
    )
}

fun onSeekChange(
    dureeState: MutableState<Long>,
    lecteurState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    f: Float
) {
    // The slider value is truncated to whole milliseconds and clamped to the track length, so
    // 12345.9 becomes 12345, or 10000 for a 10000 ms track. The position is updated only if seekTo
    // does not throw, and any exception is swallowed, leaving the old position.
    val coerceIn = f.toLong().coerceIn(0L, dureeState.value)
    try {
        lecteurState.value?.seekTo(coerceIn.toInt())
        positionState.value = coerceIn
    } catch (_: Exception) {
    }
}

fun partagerClick(info: EnregistrementInfo, context: Context) {
    partagerFichier(context, info.fichier, info.titre)
}

fun ouvrirEdition(
    info: EnregistrementInfo,
    titreState: MutableState<String>,
    notesState: MutableState<String>,
    editionVisibleState: MutableState<Boolean>
) {
    // The edit fields are filled from the recording before the editor is shown, so editing starts
    // from the stored title and notes.
    titreState.value = info.titre
    notesState.value = info.notes
    editionVisibleState.value = true
}

fun afficherDialogue(dialogueState: MutableState<Boolean>) {
    dialogueState.value = true
}

fun fermerEdition(editionVisibleState: MutableState<Boolean>) {
    editionVisibleState.value = false
}
