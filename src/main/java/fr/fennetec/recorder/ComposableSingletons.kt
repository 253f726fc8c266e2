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
     * Each member is a val in an object, so every read yields the same instance and a slot
     * receiving it sees an unchanged argument across recompositions. RowScope members match button
     * content slots; plain members match dialog title and text slots.
     */
    internal val `lambda$-890706485`: @Composable RowScope.() -> Unit = {
        Text("← Retour au mode essai")
    }

    internal val `lambda$-1588921081`: @Composable RowScope.() -> Unit = {
        Text("Activer l'application")
    }

    internal val `lambda$-980322935`: @Composable RowScope.() -> Unit = {
        Text("Continuer en mode essai")
    }

    /**
     * This "OK" is a separate instance from the other "OK" label below, so rewording one leaves
     * the other unchanged.
     */
    internal val `lambda$256793923`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val `lambda$-1717382966`: @Composable () -> Unit = {
        Text("Version d'essai")
    }

    /**
     * The figures of 3 trials of 3 minutes are literal text and are not read from any limit, so
     * changing the trial count or duration leaves this message unchanged. The double newline
     * leaves a blank line between the two paragraphs.
     */
    internal val `lambda$674124235`: @Composable () -> Unit = {
        Text("Vous avez utilisé vos 3 essais de 3 minutes pour aujourd'hui.\n\nPour continuer, vous pouvez activer FenneTec Recorder ou revenir demain.")
    }

    internal val `lambda$242543778`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val `lambda$-1731633111`: @Composable () -> Unit = {
        Text("Durée maximale atteinte")
    }

    /**
     * The 3-minute figure is literal here too and must be edited by hand to stay in step with the
     * message about daily trials.
     */
    internal val `lambda$659874090`: @Composable () -> Unit = {
        Text("Vous avez atteint la limite de 3 minutes d'enregistrement pour cet essai.\n\nVous pouvez effectuer un nouvel essai s'il vous en reste aujourd'hui.")
    }

    internal val `lambda$2025006513`: @Composable RowScope.() -> Unit = {
        Text("Télécharger")
    }

    internal val `lambda$-1664186001`: @Composable RowScope.() -> Unit = {
        Text("Plus tard")
    }

    internal val `lambda$-356579766`: @Composable () -> Unit = {
        Text("Mise à jour disponible")
    }

    internal val `lambda$1478482355`: @Composable RowScope.() -> Unit = {
        Text("Activer l'application")
    }

    internal val `lambda$-309094301`: @Composable RowScope.() -> Unit = {
        Text("Terminer")
    }

    internal val `lambda$2135712340`: @Composable RowScope.() -> Unit = {
        Text(
            text = "📁 Mes enregistrements",
            fontSize = 18.sp
        )
    }

    internal val `lambda$-1502239491`: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚙ Paramètres",
            fontSize = 18.sp
        )
    }

    internal val `lambda$1135721564`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Quitter l'application",
            fontSize = 18.sp
        )
    }

    /**
     * fillMaxWidth lets the bold header take the whole row width inside its list item rather than
     * only the width of its text.
     */
    internal val `lambda$603252582`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Mes enregistrements",
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val `lambda$1461992735`: @Composable RowScope.() -> Unit = {
        Text(
            text = "←  Retour à l'enregistreur",
            fontSize = 17.sp
        )
    }

    internal val `lambda$-14299970`: @Composable RowScope.() -> Unit = {
        Text("Tout sélectionner")
    }

    /**
     * "Annuler" exists as several separate members, each tied to its own dialog or screen; edit
     * every one of them to reword the label everywhere.
     */
    internal val `lambda$-780438297`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * The smaller 12 sp size sets this hint apart from the 18 sp and 17 sp action labels above it.
     */
    internal val `lambda$832439618`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Appui long sur un enregistrement pour en sélectionner plusieurs",
            fontSize = 12.sp
        )
    }

    internal val `lambda$-1532805292`: @Composable () -> Unit = {
        Text("Rechercher")
    }

    internal val `lambda$443166934`: @Composable () -> Unit = {
        Text("Tous")
    }

    internal val `lambda$952843391`: @Composable () -> Unit = {
        Text("Avec titre")
    }

    internal val `lambda$1437480222`: @Composable () -> Unit = {
        Text("Sans titre")
    }

    internal val `lambda$528464748`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Filtrer par date",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$-1830265225`: @Composable RowScope.() -> Unit = {
        Text("Effacer le filtre de date")
    }

    internal val `lambda$-812521485`: @Composable LazyItemScope.() -> Unit = {
        Text("Aucun enregistrement")
    }

    /**
     * This list item holds no text, only a fixed 20 dp vertical gap.
     */
    internal val `lambda$1098736554`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    internal val `lambda$199793343`: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val `lambda$687840449`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1774383546`: @Composable () -> Unit = {
        Text("Supprimer les enregistrements")
    }

    internal val `lambda$185543198`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer")
    }

    internal val `lambda$673590304`: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val `lambda$-1788633691`: @Composable () -> Unit = {
        Text("Enregistrer le dictaphone")
    }

    internal val `lambda$686331190`: @Composable () -> Unit = {
        Text("Titre")
    }

    internal val `lambda$-522163060`: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter le titre")
    }

    internal val `lambda$-1266514131`: @Composable () -> Unit = {
        Text("Notes")
    }

    internal val `lambda$1306648835`: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter les notes")
    }

    internal val `lambda$171293053`: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val `lambda$659340159`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1802883836`: @Composable () -> Unit = {
        Text("Supprimer l'enregistrement")
    }

    /**
     * This confirmation differs from the later one, which adds "définitivement"; the two texts are
     * kept apart and are not shared.
     */
    internal val `lambda$588623365`: @Composable () -> Unit = {
        Text("Voulez-vous vraiment supprimer cet enregistrement ?")
    }

    internal val `lambda$1075951621`: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }

    internal val `lambda$2093487345`: @Composable RowScope.() -> Unit = {
        Text("■ Stop")
    }

    internal val `lambda$-1095644267`: @Composable RowScope.() -> Unit = {
        Text("✏ Modifier")
    }

    internal val `lambda$793175486`: @Composable RowScope.() -> Unit = {
        Text("↗ Partager")
    }

    internal val `lambda$226263453`: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val `lambda$157042908`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer")
    }

    internal val `lambda$645090014`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1817133981`: @Composable () -> Unit = {
        Text("Modifier l'enregistrement")
    }

    internal val `lambda$657830900`: @Composable () -> Unit = {
        Text("Titre")
    }

    internal val `lambda$-550663350`: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter le titre")
    }

    internal val `lambda$-1295014421`: @Composable () -> Unit = {
        Text("Notes")
    }

    internal val `lambda$1278148545`: @Composable RowScope.() -> Unit = {
        Text("🎤 Dicter les notes")
    }

    internal val `lambda$142792763`: @Composable RowScope.() -> Unit = {
        Text("Supprimer")
    }

    internal val `lambda$630839869`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1831384126`: @Composable () -> Unit = {
        Text("Supprimer l'enregistrement")
    }

    /**
     * Paired with the "Supprimer l'enregistrement" title just above; keep both in step if the
     * deletion wording changes.
     */
    internal val `lambda$560123075`: @Composable () -> Unit = {
        Text("Voulez-vous vraiment supprimer définitivement cet enregistrement ?")
    }
}
