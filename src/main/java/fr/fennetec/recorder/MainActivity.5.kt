package fr.fennetec.recorder

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun currentText(state: MutableState<String>): String =
    state.value

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun currentFiltre(state: MutableState<FiltreListe>): FiltreListe =
    state.value

private fun setFiltre(state: MutableState<FiltreListe>, value: FiltreListe) {
    state.value = value
}

private fun currentDate(state: MutableState<Long?>): Long? =
    state.value

private fun currentSelection(state: MutableState<Set<String>>): Set<String> =
    state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun LazyItemScope.deleteSelectionButton(
    showDeleteDialog: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>
) {
    // Only shows the confirmation dialog. Nothing is removed here, and the count shown is read
    // from the current selection.
    Button(
        onClick = { setDialogVisible(showDeleteDialog, true) },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Supprimer (${currentSelection(selectedIds).size})")
    }
}

@Composable
private fun LazyItemScope.searchField(searchText: MutableState<String>) {
    OutlinedTextField(
        value = currentText(searchText),
        onValueChange = { setText(searchText, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Rechercher") },
        singleLine = true
    )
}

@Composable
private fun LazyItemScope.filtreChips(filtreTitre: MutableState<FiltreListe>) {
    // Every chip compares against the same single state, so exactly one chip is shown selected at
    // a time.
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        FilterChip(
            selected = currentFiltre(filtreTitre) == FiltreListe.TOUS,
            onClick = { setFiltre(filtreTitre, FiltreListe.TOUS) },
            label = { Text("Tous") }
        )
        FilterChip(
            selected = currentFiltre(filtreTitre) == FiltreListe.AVEC_TITRE,
            onClick = { setFiltre(filtreTitre, FiltreListe.AVEC_TITRE) },
            label = { Text("Avec titre") }
        )
        FilterChip(
            selected = currentFiltre(filtreTitre) == FiltreListe.SANS_TITRE,
            onClick = { setFiltre(filtreTitre, FiltreListe.SANS_TITRE) },
            label = { Text("Sans titre") }
        )
    }
}

/**
 * Stores the picked value and clears the opposite bound, so choosing one date always resets the
 * other and at most one bound is set after any pick.
 */
private fun applyDateChoice(
    date: MutableState<Long?>,
    otherDate: MutableState<Long?>,
    value: Long
) {
    date.value = value
    otherDate.value = null
}

@Composable
private fun RowScope.firstButtonLabel(date: MutableState<Long?>) {
}

@Composable
private fun RowScope.secondButtonLabel(otherDate: MutableState<Long?>) {
}

private fun secondButtonClick(
    otherDate: MutableState<Long?>,
    date: MutableState<Long?>,
    context: Context
) {
    // The picker is seeded with this button's current value, which may be null. The callback
    // writes the pick back into the same state and clears the other one.
    ouvrirCalendrier(context, currentDate(otherDate)) { value ->
        applyDateChoice(otherDate, date, value)
    }
}

@Composable
private fun LazyItemScope.dateButtons(
    context: Context,
    dateDebut: MutableState<Long?>,
    dateFin: MutableState<Long?>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        OutlinedButton(
            onClick = {
                ouvrirCalendrier(context, currentDate(dateDebut)) { date ->
                    applyDateChoice(dateDebut, dateFin, date)
                }
            },
            modifier = Modifier.weight(1f)
        ) {
            firstButtonLabel(dateDebut)
        }

        OutlinedButton(
            onClick = { secondButtonClick(dateFin, dateDebut, context) },
            modifier = Modifier.weight(1f)
        ) {
            secondButtonLabel(dateFin)
        }
    }
}
