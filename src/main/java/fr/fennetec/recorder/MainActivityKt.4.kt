package fr.fennetec.recorder

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun RecorderScreenForm(
    dictationTitreLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    dictationNotesLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    titreInput: MutableState<String>,
    notesInput: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = titreValue(titreInput),
            onValueChange = { setTitre(titreInput, it) },
            label = { Text("Titre") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { dicterTitre(dictationTitreLauncher) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("🎤  Dicter le titre") }

        Spacer(Modifier.height(14.dp))

        // Grows from 4 to 7 lines, then scrolls within the field.
        OutlinedTextField(
            value = notesValue(notesInput),
            onValueChange = { setNotes(notesInput, it) },
            label = { Text("Notes") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 4,
            maxLines = 7,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { dicterNotes(dictationNotesLauncher) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("🎤  Dicter les notes") }
    }
}

@Composable
private fun ValiderButton(
    context: Context,
    audioFile: File,
    formVisible: MutableState<Boolean>,
    info: MutableState<EnregistrementInfo?>,
    pendingNomApres: MutableState<String?>,
    titreInput: MutableState<String>,
    notesInput: MutableState<String>,
    statusMessage: MutableState<String?>,
    refreshKey: MutableState<Int>,
) {
    // Unlike SUPPRIMER, this button does not close the form itself. formVisible is handed to
    // validerNouvelEnregistrement along with the rest.
    TextButton(onClick = {
        validerNouvelEnregistrement(
            context, formVisible, info, pendingNomApres,
            titreInput, notesInput, statusMessage, audioFile, refreshKey,
        )
    }) { Text("VALIDER") }
}

@Composable
private fun NouvelEnregistrementButton(formVisible: MutableState<Boolean>) {
    // Only shows the form. Fields are not reset, so earlier input reappears.
    TextButton(onClick = { formVisible.value = true }) {
        Text("Nouvel enregistrement")
    }
}

/**
 * Shared by SUPPRIMER and Annuler so both hide the form the same way.
 */
private fun closeForm(formVisible: MutableState<Boolean>) {
    formVisible.value = false
}

@Composable
private fun SupprimerButton(
    context: Context,
    audioFile: File,
    formVisible: MutableState<Boolean>,
    info: MutableState<EnregistrementInfo?>,
    pendingNomApres: MutableState<String?>,
    titreInput: MutableState<String>,
    notesInput: MutableState<String>,
    statusMessage: MutableState<String?>,
) {
    // The form is hidden before the deletion call, so it closes whatever that call then does with
    // the file, the fields and the status message.
    TextButton(onClick = {
        closeForm(formVisible)
        supprimerNouvelEnregistrement(context, info, pendingNomApres, titreInput, notesInput, audioFile, statusMessage)
    }) { Text("SUPPRIMER", color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun AnnulerButton(formVisible: MutableState<Boolean>) {
    // Cancelling only hides the form. The typed title and notes, info and pendingNomApres are left
    // as they are.
    TextButton(onClick = { closeForm(formVisible) }) { Text("Annuler") }
}

private fun clearInfo(info: MutableState<EnregistrementInfo?>) {
    info.value = null
}

@Composable
private fun EnregistrementTitre(enregistrementInfo: EnregistrementInfo) {
    // A title that is empty or only whitespace counts as blank, so the recording is shown under
    // its dateHeure instead.
    Text(
        text = if (enregistrementInfo.titre.isNotBlank()) enregistrementInfo.titre else enregistrementInfo.dateHeure,
    )
}
