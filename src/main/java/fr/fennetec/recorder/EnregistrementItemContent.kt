/*
 * Renders one lazy-list row for a recording and turns clicks into either selection toggles or
 * opening the recording. Selection is tracked by absolute file path in a shared set, and a
 * non-empty set means selection mode. A long click toggles a row's path, and plain clicks keep
 * toggling until the set is empty again.
 */
package fr.fennetec.recorder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EnregistrementItemContent(
    private val items: List<EnregistrementInfo>,
    private val fichiersSelectionnes: MutableState<Set<String>>,
    private val enregistrementSelectionne: MutableState<EnregistrementInfo?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        val chemin = info.fichier.absolutePath
        // This value is captured when the row composes, so after each write to the set the row
        // must recompose before the next click sees the new state.
        val estSelectionne = chemin in fichiersSelectionnes.value
        val modeSelection = fichiersSelectionnes.value.isNotEmpty()

        LigneCompacte(
            info = info,
            selectionne = estSelectionne,
            modeSelection = modeSelection,
            onClick = {
                // En mode sélection, un clic bascule la sélection au lieu d'ouvrir l'enregistrement
                if (fichiersSelectionnes.value.isNotEmpty()) {
                    // Example: with {a}, clicking b gives {a, b}, and clicking a alone gives {},
                    // which ends selection mode.
                    fichiersSelectionnes.value = if (estSelectionne) {
                        fichiersSelectionnes.value - chemin
                    } else {
                        fichiersSelectionnes.value + chemin
                    }
                } else {
                    enregistrementSelectionne.value = info
                }
            },
            onLongClick = {
                fichiersSelectionnes.value = if (estSelectionne) {
                    fichiersSelectionnes.value - chemin
                } else {
                    fichiersSelectionnes.value + chemin
                }
            },
        )
    }
}
