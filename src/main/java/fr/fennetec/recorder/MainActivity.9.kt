package fr.fennetec.recorder

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun recorderScreenLambda347(context: Context, file: File, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>) {
    TextButton(
        onClick = { -> recorderScreenEnregistrerModifications(context, state, state1, state2, state3, file, state4, state5) }
    ) {
        Text("Enregistrer")
    }
}

@Composable
private fun recorderScreenLambda350(state: MutableState<Boolean>) {
    TextButton(
        onClick = { -> recorderScreenLambda131(state, false) }
    ) {
        Text("Annuler")
    }
}

private fun recorderScreenLambda362Lambda361(state: MutableState<Boolean>) {
    recorderScreenLambda134(state, false)
}

@Composable
private fun recorderScreenLambda365(context: Context, file: File, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>) {
    TextButton(
        onClick = { -> recorderScreenSupprimerSelection(context, state, state1, state2, state3, state4, state5, state6, state7, file, state8, state9) }
    ) {
        Text("Supprimer")
    }
}

@Composable
private fun recorderScreenLambda368(state: MutableState<Boolean>) {
    TextButton(
        onClick = { -> recorderScreenLambda134(state, false) }
    ) {
        Text("Annuler")
    }
}

private fun recorderScreenLambda370Lambda369(state: MutableState<EcranApplication>) {
    recorderScreenLambda21(state, EcranApplication.ENREGISTREUR)
}

// Applique et sauvegarde les nouveaux paramètres, réinitialise la détection de voix
// puis revient à l'écran d'enregistrement.
private fun recorderScreenLambda372Lambda371(detector: VoiceDetector, context: Context, state: MutableState<ParametresApp>, state1: MutableState<Boolean>, state2: MutableState<EtatDetectionVoix>, state3: MutableState<EcranApplication>, nouveauxParametres: ParametresApp) {
    recorderScreenLambda24(state, nouveauxParametres)
    recorderScreenLambda29(state1, false)
    // The detector is reset before the state returns to EN_ATTENTE, so the new settings start from
    // a fresh detection rather than from a half-finished one.
    detector.reinitialiser()
    recorderScreenLambda32(state2, EtatDetectionVoix.EN_ATTENTE)
    // Persisting comes after the in-memory update, so the screen shows the new values even before
    // the write completes.
    enregistrerParametres(context, nouveauxParametres)
    recorderScreenLambda21(state3, EcranApplication.ENREGISTREUR)
}

// ═══════════════════════════════════════════
// LIGNE COMPACTE GÉNÉRIQUE
// ═══════════════════════════════════════════
@Composable
fun LigneCompacte(info: EnregistrementInfo, selectionne: Boolean, modeSelection: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .combinedClickable(
                onClick = { -> onClick() },
                onLongClick = { -> onLongClick() }
            ),
        colors = CardDefaults.cardColors(
            containerColor = if (selectionne) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        )
    ) {
        // Passes the Card content scope along so the row content is laid out inside the card.
        ligneCompacteLambda382(modeSelection, selectionne, onClick, info, this)
    }
}
