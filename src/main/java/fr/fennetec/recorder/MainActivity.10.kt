package fr.fennetec.recorder

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.CountDownTimer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun ColumnScope.LigneCompacteContenu(
    modeSelection: Boolean,
    selectionne: Boolean,
    onClick: () -> Unit,
    info: EnregistrementInfo
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (modeSelection) {
            // Toggling the box calls the same onClick as the row and ignores the new value. The
            // checked state comes only from selectionne.
            androidx.compose.material3.Checkbox(
                checked = selectionne,
                onCheckedChange = { onClick() }
            )

            Spacer(Modifier.width(8.dp))
        }

        // weight(1f) takes the remaining width, which keeps the duration at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank title promotes the date to the main line in normal weight, and the second
            // line is omitted.
            Text(
                text = if (info.titre.isNotBlank()) info.titre else info.dateHeure,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = if (info.titre.isNotBlank()) FontWeight.Bold else FontWeight.Normal
            )

            if (info.titre.isNotBlank()) {
                Text(
                    text = info.dateHeure,
                    fontSize = 12.sp
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        Text(
            text = info.duree,
            fontSize = 13.sp
        )
    }
}

/**
 * Keys are the absolute path plus a suffix, so a moved or renamed file loses its title and notes.
 * A missing key reads as "".
 */
fun obtenirTitre(context: Context, fichier: File): String {
    return context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .getString(fichier.absolutePath + "_titre", "")
        .orEmpty()
}

fun enregistrerTitre(context: Context, fichier: File, titre: String) {
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .edit()
        .putString(fichier.absolutePath + "_titre", titre)
        .apply()
}

fun obtenirNotes(context: Context, fichier: File): String {
    return context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .getString(fichier.absolutePath + "_notes", "")
        .orEmpty()
}

fun enregistrerNotes(context: Context, fichier: File, notes: String) {
    context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .edit()
        .putString(fichier.absolutePath + "_notes", notes)
        .apply()
}

/**
 * Both keys are removed in one edit, so title and notes disappear together.
 */
fun supprimerInformations(context: Context, fichier: File) {
    context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .edit()
        .remove(fichier.absolutePath + "_titre")
        .remove(fichier.absolutePath + "_notes")
        .apply()
}

// File names carry the recording date after the "Enregistrement_" prefix;
// the file's modification time is used when it cannot be parsed.
fun obtenirHorodatageEnregistrement(fichier: File): Long {
    return try {
        // Only the prefix and the last extension are stripped. A name with no extension is parsed
        // whole.
        val dateTexte = fichier.name
            .removePrefix("Enregistrement_")
            .substringBeforeLast(".")

        val format = SimpleDateFormat(
            "yyyy-MM-dd_HH-mm-ss",
            Locale.getDefault()
        )

        // With strict parsing, out-of-range fields such as month 13 fail instead of rolling over,
        // so the modification time is used.
        format.isLenient = false

        format.parse(dateTexte)?.time
            ?: fichier.lastModified()
    } catch (_: Exception) {
        fichier.lastModified()
    }
}

fun obtenirDateHeure(fichier: File): String {
    return try {
        val dateTexte = fichier.name
            .removePrefix("Enregistrement_")
            .substringBeforeLast(".")

        val formatFichier = SimpleDateFormat(
            "yyyy-MM-dd_HH-mm-ss",
            Locale.getDefault()
        )

        val formatAffichage = SimpleDateFormat(
            "dd/MM/yyyy à HH:mm",
            Locale.getDefault()
        )

        // This parser keeps the default lenient mode, unlike obtenirHorodatageEnregistrement.
        val date = formatFichier.parse(dateTexte)

        if (date != null) {
            formatAffichage.format(date)
        } else {
            dateTexte
        }
    } catch (_: Exception) {
        // A name that does not match the pattern falls back to the file's modification time, shown
        // in the display format.
        SimpleDateFormat(
            "dd/MM/yyyy à HH:mm",
            Locale.getDefault()
        ).format(Date(fichier.lastModified()))
    }
}

fun obtenirDuree(fichier: File): String {
    return try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(fichier.absolutePath)

        // A missing or non-numeric duration counts as 0 and shows as "00:00".
        val dureeMillisecondes = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L

        retriever.release()

        // 3_725_000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05". 125_000 ms has no hours and
        // shows as "02:05".
        val heures = dureeMillisecondes / 3_600_000
        val minutes = (dureeMillisecondes / 60_000) % 60
        val secondes = (dureeMillisecondes / 1_000) % 60

        if (heures > 0) {
            String.format(
                Locale.getDefault(),
                "%02d:%02d:%02d",
                heures,
                minutes,
                secondes
            )
        } else {
            String.format(
                Locale.getDefault(),
                "%02d:%02d",
                minutes,
                secondes
            )
        }
    } catch (_: Exception) {
        "00:00"
    }
}

private fun setJour(state: MutableState<InformationMiseAJour>, value: InformationMiseAJour) {
    state.value = value
}

private fun setIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setApplication(state: MutableState<EcranApplication>, value: EcranApplication) {
    state.value = value
}

private fun setParametres(state: MutableState<ParametresApp>, value: ParametresApp) {
    state.value = value
}

private fun setEtatVoix(state: MutableState<EtatDetectionVoix>, value: EtatDetectionVoix) {
    state.value = value
}

private fun setRecorder(state: MutableState<MediaRecorder?>, value: MediaRecorder?) {
    state.value = value
}

private fun setLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setDuration(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setPlayer(state: MutableState<MediaPlayer?>, value: MediaPlayer?) {
    state.value = value
}

private fun setNomFichier(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setFichier(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setFichierCourant(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setTitre(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNotes(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setListe(state: MutableState<List<EnregistrementInfo>>, value: List<EnregistrementInfo>) {
    state.value = value
}

private fun setRecherche(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFiltreListe(state: MutableState<FiltreListe>, value: FiltreListe) {
    state.value = value
}

private fun setDateDebut(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setDateFin(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setSelection(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setInfo(state: MutableState<EnregistrementInfo?>, value: EnregistrementInfo?) {
    state.value = value
}

private fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStatut(state: MutableState<String>, value: String) {
    state.value = value
}

private fun recorderDisposeEffect(
    detecteurVoix: AutoAudioRecorder,
    recorder: MutableState<MediaRecorder?>,
    player: MutableState<MediaPlayer?>,
    minuteur: MutableState<CountDownTimer?>,
    application: MutableState<EcranApplication>,
    enCours: MutableState<Boolean>,
    preparation: MutableState<Boolean>,
    enPause: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.onDispose {
    // Voice listening and the timer are stopped before the recorder is torn down.
    detecteurVoix.arreterEcoute()
    minuteur.value?.cancel()

    val recorderFinal = recorder.value

    // stop() is only attempted while a recording is in progress. Otherwise an existing recorder is
    // just released.
    if (enCours.value && recorderFinal != null) {
        try {
            // pause() and resume() only exist from API 24 (Android N), so a paused recording can
            // only be resumed there; it is resumed before stop().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && enPause.value) {
                recorderFinal.resume()
            }

            // stop() can throw, for example when almost nothing was recorded. The error is ignored
            // and finally still releases the recorder.
            recorderFinal.stop()
        } catch (_: Exception) {
        } finally {
            recorderFinal.release()
        }
    } else {
        recorderFinal?.release()
    }

    // After disposal every flag goes back to idle, the player is released and the screen returns
    // to the menu, whatever state it was left in.
    setRecorder(recorder, null)

    enCours.value = false
    preparation.value = false
    enPause.value = false

    player.value?.release()
    setPlayer(player, null)

    setApplication(application, EcranApplication.MENU)
}
