package fr.fennetec.recorder

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Keeps the start no later than the end: picking start 20 when the end is 10 moves the end to 20.
 * A null end stays null.
 */
fun mettreAJourDebut(dateDebutFiltre: MutableState<Long?>, dateFinFiltre: MutableState<Long?>, selectionnee: Long) {
    dateDebutFiltre.value = selectionnee
    val fin = dateFinFiltre.value
    // Si le debut est apres la fin, on aligne la fin sur le meme jour.
    if (fin != null && selectionnee > fin) {
        dateFinFiltre.value = selectionnee
    }
}

@Composable
fun RowScope.TexteDateDebut(dateDebutFiltre: MutableState<Long?>) {
    Text("Du : " + formaterDateFiltre(dateDebutFiltre.value), fontSize = 12.sp)
}

fun ouvrirCalendrierFin(dateFinFiltre: MutableState<Long?>, dateDebutFiltre: MutableState<Long?>, context: Context) {
    // The picked value goes through choisirDateFin, so the start/end order holds after the
    // calendar closes.
    ouvrirCalendrier(context, dateFinFiltre.value) { selectionnee ->
        choisirDateFin(dateFinFiltre, dateDebutFiltre, selectionnee)
    }
}

/**
 * Mirror of mettreAJourDebut: picking end 5 when the start is 12 moves the start to 5. A null
 * start stays null.
 */
fun choisirDateFin(dateFinFiltre: MutableState<Long?>, dateDebutFiltre: MutableState<Long?>, selectionnee: Long) {
    dateFinFiltre.value = selectionnee
    val debut = dateDebutFiltre.value
    // Si la fin est avant le debut, on aligne le debut sur le meme jour.
    if (debut != null && selectionnee < debut) {
        dateDebutFiltre.value = selectionnee
    }
}

@Composable
fun RowScope.TexteDateFin(dateFinFiltre: MutableState<Long?>) {
    Text("Au : " + formaterDateFiltre(dateFinFiltre.value), fontSize = 12.sp)
}

@Composable
fun LazyItemScope.BoutonReinitialiserDates(
    dateDebutFiltre: MutableState<Long?>,
    dateFinFiltre: MutableState<Long?>,
    contenu: @Composable RowScope.() -> Unit
) {
    // Unkeyed remember: clicks always reset the two states passed at first composition.
    val onClick = remember { { reinitialiserDates(dateDebutFiltre, dateFinFiltre) } }
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), content = contenu)
}

/**
 * Clears both bounds together, so neither keeps a value the other was aligned to.
 */
fun reinitialiserDates(dateDebutFiltre: MutableState<Long?>, dateFinFiltre: MutableState<Long?>) {
    dateDebutFiltre.value = null
    dateFinFiltre.value = null
}

// Cle stable d'un element de la liste : le chemin absolu de son fichier.
fun cheminFichier(enregistrement: EnregistrementInfo): Any {
    return enregistrement.fichier.absolutePath
}

fun fermerDialogue(dialogueSuppressionOuvert: MutableState<Boolean>) {
    dialogueSuppressionOuvert.value = false
}

@Composable
fun TexteConfirmationSuppression(idsSelectionnes: MutableState<Set<String>>) {
    // The count is the size of a Set, so each id counts once.
    Text("Voulez-vous vraiment supprimer d\u00e9finitivement " + idsSelectionnes.value.size + " enregistrement(s) ?")
}

@Composable
fun BoutonConfirmerSuppression(
    context: Context,
    fichier: File,
    etat: MutableState<*>,
    etat1: MutableState<*>,
    etat2: MutableState<*>,
    etat3: MutableState<*>,
    etat4: MutableState<*>,
    etat5: MutableState<*>,
    etat6: MutableState<*>,
    etat7: MutableState<*>,
    etat8: MutableState<*>,
    etat9: MutableState<*>,
    etat10: MutableState<*>,
    contenu: @Composable RowScope.() -> Unit
) {
    // The handler is rebuilt only when context or fichier change, so it keeps the state objects
    // passed at first composition. The arguments are forwarded in supprimerSelection's order, with
    // context after etat8 and fichier before etat10.
    val onClick = remember(context, fichier) {
        {
            supprimerSelection(
                etat, etat1, etat2, etat3, etat4, etat5, etat6, etat7, etat8,
                context, etat9, fichier, etat10
            )
        }
    }
    TextButton(onClick = onClick, content = contenu)
}

fun supprimerSelection(etat: MutableState<*>, etat1: MutableState<*>, etat2: MutableState<*>, etat3: MutableState<*>, etat4: MutableState<*>, etat5: MutableState<*>, etat6: MutableState<*>, etat7: MutableState<*>, etat8: MutableState<*>, context: Context, etat9: MutableState<*>, fichier: File, etat10: MutableState<*>) {
    supprimerSelectionsMultiples(etat, etat1, etat2, etat3, etat4, etat5, etat6, etat7, etat8, context, etat9, fichier, etat10)
}

@Composable
fun BoutonAnnulerSuppression(
    dialogueSuppressionOuvert: MutableState<Boolean>,
    contenu: @Composable RowScope.() -> Unit
) {
    val onClick = remember { { fermerDialogueAnnulation(dialogueSuppressionOuvert) } }
    TextButton(onClick = onClick, content = contenu)
}

fun fermerDialogueAnnulation(dialogueSuppressionOuvert: MutableState<Boolean>) {
    dialogueSuppressionOuvert.value = false
}

fun rien() {
}
