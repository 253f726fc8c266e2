package fr.fennetec.recorder

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private fun validerNouvelEnregistrement(
    context: Context,
    fichierSelectionne: MutableState<File?>,
    titreSaisi: MutableState<String>,
    notesSaisies: MutableState<String>,
    fichierLecture: MutableState<File?>,
    nouvelEnregistrement: MutableState<Boolean>,
    duree: MutableState<Long>,
    dossier: File,
    enregistrements: MutableState<List<EnregistrementInfo>>
) {
    fichierSelectionne.value?.let { fichier ->
        enregistrerTitre(context, fichier, titreSaisi.value.trim())
        enregistrerNotes(context, fichier, notesSaisies.value.trim())
        // The player is detached from the file before the selection is cleared, so it never points
        // at a recording being finalised.
        if (fichierLecture.value?.absolutePath == fichier.absolutePath) fichierLecture.value = null
        fichierSelectionne.value = null
        nouvelEnregistrement.value = false
        duree.value = 0L
        actualiserListe(dossier, fichierSelectionne, context, enregistrements)
    }
}

private fun supprimerNouvelEnregistrement(
    context: Context,
    fichierSelectionne: MutableState<File?>,
    fichierLecture: MutableState<File?>,
    nouvelEnregistrement: MutableState<Boolean>,
    duree: MutableState<Long>,
    dossier: File,
    enregistrements: MutableState<List<EnregistrementInfo>>
) {
    fichierSelectionne.value?.let { fichier ->
        try { fichier.delete() } catch (e: Exception) {}
        supprimerInformations(context, fichier)
        if (fichierLecture.value?.absolutePath == fichier.absolutePath) fichierLecture.value = null
    }
    // The reset is outside the let, so cancelling clears the new-recording state even when no file
    // was selected.
    fichierSelectionne.value = null
    nouvelEnregistrement.value = false
    duree.value = 0L
    actualiserListe(dossier, fichierSelectionne, context, enregistrements)
}

private fun enregistrerModifications(
    context: Context,
    enregistrementSelectionne: MutableState<EnregistrementInfo?>,
    titreEdite: MutableState<String>,
    notesEditees: MutableState<String>,
    modeEdition: MutableState<Boolean>,
    dossier: File,
    fichierLecture: MutableState<File?>,
    enregistrements: MutableState<List<EnregistrementInfo>>
) {
    enregistrementSelectionne.value?.let { enregistrement ->
        enregistrerTitre(context, enregistrement.fichier, titreEdite.value.trim())
        enregistrerNotes(context, enregistrement.fichier, notesEditees.value.trim())
        // The selected entry is replaced with the same trimmed values that were saved, so the open
        // detail view matches storage before the list reloads.
        enregistrementSelectionne.value = enregistrement.copy(
            titre = titreEdite.value.trim(),
            notes = notesEditees.value.trim()
        )
        modeEdition.value = false
        actualiserListe(dossier, fichierLecture, context, enregistrements)
    }
}

private fun supprimerSelection(
    context: Context,
    enregistrementSelectionne: MutableState<EnregistrementInfo?>,
    fichierLecture: MutableState<String>,
    lecteur: MutableState<MediaPlayer?>,
    enLecture: MutableState<Boolean>,
    lecturePausee: MutableState<Boolean>,
    positionActuelle: MutableState<Long>,
    dureeFichier: MutableState<Long>,
    confirmationSuppression: MutableState<Boolean>,
    dossier: File,
    fichierSelectionneLecture: MutableState<File?>,
    enregistrements: MutableState<List<EnregistrementInfo>>
) {
    enregistrementSelectionne.value?.let { enregistrement ->
        if (fichierLecture.value == enregistrement.fichier.absolutePath) {
            // Playback is stopped before the file is deleted, so the player is not left on a
            // removed file.
            arreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
        }
        try { enregistrement.fichier.delete() } catch (e: Exception) {}
        supprimerInformations(context, enregistrement.fichier)
        confirmationSuppression.value = false
        enregistrementSelectionne.value = null
        actualiserListe(dossier, fichierSelectionneLecture, context, enregistrements)
    }
}

private fun supprimerSelectionsMultiples(
    selectionMultiple: MutableState<Set<String>>,
    selectionMultipleActive: MutableState<Boolean>,
    enLecture: MutableState<Boolean>,
    fichierLecture: MutableState<String>,
    lecteur: MutableState<MediaPlayer?>,
    lecturePausee: MutableState<Boolean>,
    positionActuelle: MutableState<Long>,
    dureeFichier: MutableState<Long>,
    enregistrements: MutableState<List<EnregistrementInfo>>,
    context: Context,
    enregistrementSelectionne: MutableState<EnregistrementInfo?>,
    dossier: File,
    fichierSelectionneLecture: MutableState<File?>
) {
    val selection = selectionMultiple.value
    // An empty selection just leaves multi-select mode, with no deletion and no refresh.
    if (selection.isEmpty()) {
        selectionMultipleActive.value = false
        return
    }
    // Playback is stopped only while it is running and its path is among those being deleted; the
    // check compares absolute path strings.
    if (enLecture.value && selection.contains(fichierLecture.value)) {
        arreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
    }
    // Deletes only paths that are still in the current list, so stale entries in the selection are
    // ignored.
    val enregistrementsASupprimer = enregistrements.value.filter { selection.contains(it.fichier.absolutePath) }
    enregistrementsASupprimer.forEach { enregistrement ->
        try { enregistrement.fichier.delete() } catch (e: Exception) {}
        supprimerInformations(context, enregistrement.fichier)
    }
    // With nothing selected, the null path is never in the set, so the detail view stays as it is.
    if (enregistrementSelectionne.value?.fichier?.absolutePath in selection) {
        enregistrementSelectionne.value = null
    }
    selectionMultiple.value = emptySet()
    selectionMultipleActive.value = false
    actualiserListe(dossier, fichierSelectionneLecture, context, enregistrements)
}

// Closes the innermost open view first; does nothing while one of the first three dialogs is shown.
private fun gererRetourArriere(
    menuReglagesOuvert: MutableState<Boolean>,
    confirmationSuppression: MutableState<Boolean>,
    selectionMultipleActive: MutableState<Boolean>,
    modeEdition: MutableState<Boolean>,
    confirmationSuppressionMultiple: MutableState<Boolean>,
    enregistrementSelectionne: MutableState<EnregistrementInfo?>,
    lecteur: MutableState<MediaPlayer?>,
    enLecture: MutableState<Boolean>,
    lecturePausee: MutableState<Boolean>,
    fichierLecture: MutableState<String>,
    positionActuelle: MutableState<Long>,
    dureeFichier: MutableState<Long>,
    ecranCourant: MutableState<EcranApplication>,
    selectionMultiple: MutableState<Set<String>>
) {
    // Only the first matching branch runs, so the order sets which view closes first.
    when {
        menuReglagesOuvert.value -> Unit
        confirmationSuppression.value -> Unit
        selectionMultipleActive.value -> Unit
        modeEdition.value -> modeEdition.value = false
        confirmationSuppressionMultiple.value -> confirmationSuppressionMultiple.value = false
        // Closing the detail view always stops playback, even if it belongs to another file.
        enregistrementSelectionne.value != null -> {
            arreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
            enregistrementSelectionne.value = null
        }
        // Leaving any other screen also stops playback and drops the multi-selection before
        // returning to the recorder.
        ecranCourant.value != EcranApplication.ENREGISTREUR -> {
            arreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
            selectionMultiple.value = emptySet()
            ecranCourant.value = EcranApplication.ENREGISTREUR
        }
    }
}

private fun formaterDateFiltre(date: Long?): String {
    // Null means no date filter.
    if (date == null) return "Toutes"
    val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    return formatter.format(Date(date))
}

private fun ouvrirCalendrier(context: Context, dateActuelle: Long?, apresSelection: (Long) -> Unit) {
    val calendrier = Calendar.getInstance().apply {
        // With no current filter, the picker opens on today.
        if (dateActuelle != null) timeInMillis = dateActuelle
    }
    // Calendar.set and DatePickerDialog both use 0-based months, so the month is passed unchanged.
    // The chosen day is set to local midnight, so the result is the first millisecond of that day.
    DatePickerDialog(
        context,
        { _, annee, mois, jour ->
            val nouvelleDate = Calendar.getInstance().apply {
                set(annee, mois, jour, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            apresSelection(nouvelleDate)
        },
        calendrier.get(Calendar.YEAR),
        calendrier.get(Calendar.MONTH),
        calendrier.get(Calendar.DAY_OF_MONTH)
    ).show()
}

@Composable
private fun BoutonConfirmation(confirmationSuppression: MutableState<Boolean>) {

    TextButton(
        onClick = { confirmationSuppression.value = false }
    ) {
        Text("Confirmer")
    }
}

@Composable
private fun BoutonAjout(afficherAjouter: MutableState<Boolean>) {

    TextButton(
        onClick = { afficherAjouter.value = false }
    ) {
        Text("Ajouter")
    }
}

@Composable
private fun MiseAJourTexte(miseAJourDisponible: InformationMiseAJour) {
    Column {
        Text("Une nouvelle version de Magnéto Exemple est disponible : ${miseAJourDisponible.versionName}")
        Spacer(Modifier.height(12.dp))
        Text(miseAJourDisponible.message)
        Spacer(Modifier.height(12.dp))
        Text("Voulez-vous télécharger cette mise à jour ?")
    }
}

@Composable
private fun BoutonMiseAJour(
    miseAJour: InformationMiseAJour,
    context: Context,
    miseAJourDisponible: MutableState<InformationMiseAJour?>
) {

    // The update prompt is cleared before the browser intent starts, so it closes even if no
    // activity can open the link.
    TextButton(
        onClick = {
            miseAJourDisponible.value = null
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(miseAJour.apkUrl)))
        }
    ) {
        Text("Télécharger la mise à jour")
    }
}
