/*
 * Holds fixed French UI content as composable lambdas stored in vals of one object. Each lambda is
 * created once, when the object is first used, and the same instance is handed out every time
 * after that. Passing an identical instance into a composable parameter lets Compose compare it as
 * unchanged. The receiver type decides which slot a lambda fits: RowScope matches Material3 button
 * content, LazyItemScope matches item content in a lazy list, and the scope-less ones fit slots
 * such as a dialog title or a text field label.
 */
@file:Suppress("unused")

package fr.fennetec.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared stateless composable contents (button labels, dialog titles and texts) used by MainActivity.
internal object ComposableSingletons {
    /**
     * The text is a hard-coded literal rather than an Android string resource, as is every text in
     * this object, so translating or rewording it means editing it here.
     */
    internal val boutonRetourModeEssai: @Composable RowScope.() -> Unit = {
        Text("← Retour au mode essai")
    }

    /**
     * This val and boutonActiverApplicationCarte render identical text but are separate instances,
     * so changing one label leaves the other as it is.
     */
    internal val boutonActiverApplicationIntro: @Composable RowScope.() -> Unit = {
        Text("Activer l'application")
    }

    internal val boutonContinuerModeEssai: @Composable RowScope.() -> Unit = {
        Text("Continuer en mode essai")
    }

    internal val boutonOkEssaisEpuises: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val titreDialogueEssaisEpuises: @Composable () -> Unit = {
        Text("Version d'essai")
    }

    /**
     * The counts of three trials and three minutes are plain literals inside the string. Nothing
     * here reads them from a setting, so any change to those limits has to be made in this text by
     * hand.
     */
    internal val texteDialogueEssaisEpuises: @Composable () -> Unit = {
        Text("Vous avez utilisé vos 3 essais de 3 minutes pour aujourd'hui.\n\nPour continuer, vous pouvez activer FenneTec Recorder ou revenir demain.")
    }

    internal val boutonOkDureeMaximale: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val titreDialogueDureeMaximale: @Composable () -> Unit = {
        Text("Durée maximale atteinte")
    }

    /**
     * The three-minute figure is a literal here as well, repeated from the trial-limit text above;
     * the two strings must be kept in step.
     */
    internal val texteDialogueDureeMaximale: @Composable () -> Unit = {
        Text("Vous avez atteint la limite de 3 minutes d'enregistrement pour cet essai.\n\nVous pouvez effectuer un nouvel essai s'il vous en reste aujourd'hui.")
    }

    internal val boutonTelecharger: @Composable RowScope.() -> Unit = {
        Text("Télécharger")
    }

    internal val boutonPlusTard: @Composable RowScope.() -> Unit = {
        Text("Plus tard")
    }

    internal val titreDialogueMiseAJour: @Composable () -> Unit = {
        Text("Mise à jour disponible")
    }

    internal val boutonActiverApplicationCarte: @Composable RowScope.() -> Unit = {
        Text("Activer l'application")
    }

    internal val boutonTerminer: @Composable RowScope.() -> Unit = {
        Text("Terminer")
    }

    /**
     * The 18.sp size is in scalable pixels, so the rendered size follows the user's system font
     * scale. The emoji is part of the string itself, not a separate icon.
     */
    internal val boutonMesEnregistrements: @Composable RowScope.() -> Unit = {
        Text(
            text = "📁 Mes enregistrements",
            fontSize = 18.sp
        )
    }

    internal val boutonParametres: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚙ Paramètres",
            fontSize = 18.sp
        )
    }

    internal val boutonQuitterApplication: @Composable RowScope.() -> Unit = {
        Text(
            text = "Quitter l'application",
            fontSize = 18.sp
        )
    }

    /**
     * fillMaxWidth makes the header take the whole width of its list item. The bold 26.sp text is
     * the largest size set in this object.
     */
    internal val enteteMesEnregistrements: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Mes enregistrements",
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val boutonRetourEnregistreur: @Composable RowScope.() -> Unit = {
        Text(
            text = "←  Retour à l'enregistreur",
            fontSize = 17.sp
        )
    }

    internal val boutonToutSelectionner: @Composable RowScope.() -> Unit = {
        Text("Tout sélectionner")
    }

    internal val boutonAnnulerSelection: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * The LazyItemScope receiver means this hint can only be placed as an item of a lazy list, not
     * inside a button row. Its 12.sp size is the smallest size set in this object.
     */
    internal val aideSelectionMultiple: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Appui long sur un enregistrement pour en sélectionner plusieurs",
            fontSize = 12.sp
        )
    }

    /**
     * The scope-less type matches slot parameters that take a plain composable, such as a text
     * field label. This lambda therefore fits no RowScope or LazyItemScope slot.
     */
    internal val libelleRecherche: @Composable () -> Unit = {
        Text("Rechercher")
    }

    internal val libelleFiltreTous: @Composable () -> Unit = {
        Text("Tous")
    }

    internal val libelleFiltreAvecTitre: @Composable () -> Unit = {
        Text("Avec titre")
    }

    internal val libelleFiltreSansTitre: @Composable () -> Unit = {
        Text("Sans titre")
    }

    /**
     * The bold 14.sp header is smaller than the 26.sp list header, which gives it a secondary
     * level under that header.
     */
    internal val enteteFiltreDate: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Filtrer par date",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val boutonEffacerFiltreDate: @Composable RowScope.() -> Unit = {
        Text("Effacer le filtre de date")
    }

    internal val texteAucunEnregistrement: @Composable LazyItemScope.() -> Unit = {
        Text("Aucun enregistrement")
    }

    /**
     * Draws nothing visible. As a lazy list item it adds a fixed 20.dp of empty height at the
     * point where it is placed.
     */
    internal val espaceFinListe: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /**
     * Several lambdas repeat the same text "Supprimer" or "Annuler" for different dialogs. Each is
     * its own instance, so each dialog's wording can change on its own.
     */
    internal val boutonConfirmerSuppressionSelection: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val boutonAnnulerSuppressionSelection: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val titreDialogueSuppressionSelection: @Composable () -> Unit = {
        Text("Supprimer les enregistrements")
    }

    internal val boutonEnregistrerValidation: @Composable RowScope.() -> Unit = {
        Text("Enregistrer")
    }

    internal val boutonSupprimerValidation: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val titreDialogueValidation: @Composable () -> Unit = {
        Text("Enregistrer le dictaphone")
    }

    internal val libelleTitreValidation: @Composable () -> Unit = {
        Text("Titre")
    }

    internal val boutonDicterTitreValidation: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter le titre")
    }

    internal val libelleNotesValidation: @Composable () -> Unit = {
        Text("Notes")
    }

    internal val boutonDicterNotesValidation: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter les notes")
    }

    internal val boutonConfirmerAbandon: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val boutonAnnulerAbandon: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val titreDialogueAbandon: @Composable () -> Unit = {
        Text("Supprimer l'enregistrement")
    }

    internal val texteDialogueAbandon: @Composable () -> Unit = {
        Text("Voulez-vous vraiment supprimer cet enregistrement ?")
    }

    internal val boutonFermerDetails: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }

    /**
     * The square symbol is a text character inside the label. The button's look depends on the
     * font's glyph for it, not on an icon resource.
     */
    internal val boutonStopLecture: @Composable RowScope.() -> Unit = {
        Text("■ Stop")
    }

    internal val boutonModifier: @Composable RowScope.() -> Unit = {
        Text("✏ Modifier")
    }

    internal val boutonPartager: @Composable RowScope.() -> Unit = {
        Text("↗ Partager")
    }

    internal val boutonSupprimerDetails: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val boutonEnregistrerModification: @Composable RowScope.() -> Unit = {
        Text("Enregistrer")
    }

    internal val boutonAnnulerModification: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val titreDialogueModification: @Composable () -> Unit = {
        Text("Modifier l'enregistrement")
    }

    internal val libelleTitreModification: @Composable () -> Unit = {
        Text("Titre")
    }

    internal val boutonDicterTitreModification: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter le titre")
    }

    internal val libelleNotesModification: @Composable () -> Unit = {
        Text("Notes")
    }

    internal val boutonDicterNotesModification: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter les notes")
    }

    internal val boutonConfirmerSuppression: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val boutonAnnulerSuppression: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val titreDialogueSuppression: @Composable () -> Unit = {
        Text("Supprimer l'enregistrement")
    }

    /**
     * The word "définitivement" is the only difference between this text and texteDialogueAbandon.
     * The two vals are kept apart so that each confirmation dialog can have its own wording.
     */
    internal val texteDialogueSuppression: @Composable () -> Unit = {
        Text("Voulez-vous vraiment supprimer définitivement cet enregistrement ?")
    }
}
