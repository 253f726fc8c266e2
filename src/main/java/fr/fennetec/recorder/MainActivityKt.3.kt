package fr.fennetec.recorder

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale

@Composable
fun dismissInformationButton(state: MutableState<InformationMiseAJour?>) {
    // Setting the state to null dismisses the update information.
    TextButton(onClick = { setInformationMiseAJour(state, null) }) {
        Text("OK")
    }
}

@Composable
fun versionCardContent(onClick: () -> Unit, essais: MutableIntState, silence: MutableState<Boolean>, autoActif: MutableState<Boolean>, enregistrement: MutableState<Boolean>) {
    Column(Modifier.padding(12.dp)) {
        Text("Version d'essai", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("${lireEssais(essais)} essai(s) restant(s) aujourd'hui", fontSize = 14.sp)
        Text("3 minutes maximum par essai", fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))

        // Buying is blocked while silence, automatic mode or a recording is active, so the session
        // in progress is not interrupted.
        val boutonActif = !isSilence(silence) && !isAutoActif(autoActif) && !isEnregistrement(enregistrement)

        Button(
            onClick  = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled  = boutonActif,
        ) { Text("🔑 Version complète") }
    }
}

@Composable
fun descriptionContent(ligne0: String, ligne1: String, ligne2: String, parametres: MutableState<ParametresApp>) {
    Column(Modifier.padding(12.dp)) {
        Text("$ligne0  $ligne1", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(ligne2, fontSize = 13.sp)
        if (lireParametres(parametres).modeAutomatique) {
            Spacer(Modifier.height(7.dp))
            Text(
                "Seuil ${lireParametres(parametres).seuilDb.toInt()} dB  •  " +
                        "Silence ${String.format(Locale.getDefault(), "%.1f", lireParametres(parametres).dureeSilence)} s  •  " +
                        "Pré-enr. ${String.format(Locale.getDefault(), "%.1f", lireParametres(parametres).preEnregistrementSecondes)} s",
                fontSize = 12.sp
            )
        }
    }
}

fun Barre_de_niveau(state: MutableState<Float>): Float {
    return niveauSonore(state)
}

@Composable
fun RowScope.boutonEnregistrerContenu(parametres: MutableState<ParametresApp>, autoActif: MutableState<Boolean>) {
    Text(
        when {
            lireParametres(parametres).modeAutomatique ->
                if (isAutoActif(autoActif)) "■ Arrêter automatique" else "▶ Démarrer automatique"
            else -> "● Enregistrer"
        },
        fontSize = 20.sp
    )
}

// Starts or stops recording; without the full version, each start uses up one trial.
fun onEnregistrerClick(detector: VoiceDetector, context: Context, sansLimite: Boolean, manager: EssaiManager, parametres: MutableState<ParametresApp>, autoActif: MutableState<Boolean>, silence: MutableState<Boolean>, recorder: AutoAudioRecorder, enPause: MutableState<Boolean>, enCours: MutableState<Boolean>, etatVoix: MutableState<EtatDetectionVoix>, titreSauve: MutableState<Boolean>, notesSauves: MutableState<Boolean>, titre: MutableState<String>, notes: MutableState<String>, titreCharge: MutableState<Boolean>, etatDetection: MutableState<EtatDetectionVoix>, fichierCourant: MutableState<File?>, fichierEnregistre: MutableState<File?>, essais: MutableIntState, dureeSilence: MutableLongState, dureePause: MutableLongState, dureeVoix: MutableState<Long>, dureeTotale: MutableState<Long>, dialogueEssaiEpuise: MutableState<Boolean>, file: File, horodatage: MutableState<Long>, tailleFichier: MutableState<Long>, niveauMax: MutableState<Float>, seuilAtteint: MutableState<Boolean>, enregistrementPret: MutableState<Boolean>, erreur: MutableState<String?>, dernierEssai: MutableState<Boolean>) {
    when {
        lireParametres(parametres).modeAutomatique -> {
            if (isAutoActif(autoActif)) {
                setAutoActif(autoActif, false)
                // Stopping while silence is set goes through terminerEnregistrement. Otherwise the
                // detector is only reset to waiting, and the last file is reopened for editing.
                if (isSilence(silence)) {
                    terminerEnregistrement(recorder, parametres, autoActif, enPause, silence, enCours, etatVoix, titreSauve, notesSauves, titre, notes, titreCharge)
                } else {
                    detector.reinitialiser()
                    setEtatDetection(etatDetection, EtatDetectionVoix.EN_ATTENTE)
                    // Reopen the last recorded file so its title and notes can be edited
                    lireFichier(fichierCourant)?.let { f ->
                        if (f.exists()) {
                            // The file being edited becomes the recorded file only if it still
                            // exists on disk.
                            setFichierCourant(fichierEnregistre, f)
                            setTitre(titre, obtenirTitre(context, f))
                            setNotes(notes, obtenirNotes(context, f))
                            setTitreCharge(titreCharge, true)
                        }
                    }
                }
            } else {
                // Short-circuit order matters: with sansLimite true, consommerEssai is never
                // called, so no trial is used. Otherwise one trial is used per automatic session,
                // not per detected segment.
                if (sansLimite || manager.consommerEssai()) {
                    // Refreshes the displayed count from the manager after consuming, and also
                    // with sansLimite, so the card stays in step with EssaiManager.
                    setEssais(essais,manager.nombreEssaisRestants())
                    // Zero every counter before activating so a new automatic session never
                    // inherits the totals of the previous one.
                    setDureeSilence(dureeSilence, 0L)
                    setDureePause(dureePause, 0L)
                    setDureeVoix(dureeVoix, 0L)
                    setDureeTotale(dureeTotale, 0L)
                    detector.reinitialiser()
                    setEtatDetection(etatDetection, EtatDetectionVoix.EN_ATTENTE)
                    setAutoActif(autoActif, true)
                } else {
                    setDialogueEssaiEpuise(dialogueEssaiEpuise, true)
                }
            }
        }
        sansLimite -> demarrerEnregistrement(file, context, horodatage, tailleFichier, niveauMax, seuilAtteint, enregistrementPret, erreur, parametres, enPause, fichierEnregistre, dureeVoix, dureeTotale, dernierEssai, etatVoix, enCours, silence)
        // This condition consumes a trial as it is tested. It is reached only outside automatic
        // mode and without sansLimite; when it returns false, the exhausted-trials dialog opens
        // instead.
        manager.consommerEssai() -> {
            setEssais(essais,manager.nombreEssaisRestants())
            demarrerEnregistrement(file, context, horodatage, tailleFichier, niveauMax, seuilAtteint, enregistrementPret, erreur, parametres, enPause, fichierEnregistre, dureeVoix, dureeTotale, dernierEssai, etatVoix, enCours, silence)
        }
        else -> setDialogueEssaiEpuise(dialogueEssaiEpuise, true)
    }
}

fun onPauseClick(detector: VoiceDetector, enPause: MutableState<Boolean>, recorder: AutoAudioRecorder, parametres: MutableState<ParametresApp>, silenceDetecte: MutableState<Boolean>, autoEnPause: MutableState<Boolean>, reprise: MutableState<Boolean>, etatVoix: MutableState<EtatDetectionVoix>, pauseDebut: MutableState<Long>, dureeVoixPause: MutableState<Long>, dureePausePrecedente: MutableState<Long>) {
    if (isEnPause(enPause)) {
        // The recorder resumes before the detector, so detection restarts only once audio is
        // flowing again.
        reprendre(recorder, parametres, silenceDetecte, autoEnPause, reprise, enPause)
        if (lireParametres(parametres).modeAutomatique) {
            detector.reprendre()
            // On resume the state is read back from the detector rather than forced, since the
            // detector decides which state it resumes into. On pause, PAUSE is set directly.
            setEtatDetection(etatVoix, detector.etat)
        }
    } else {
        mettreEnPause(recorder, parametres, silenceDetecte, autoEnPause, pauseDebut, dureeVoixPause, dureePausePrecedente, enPause)
        if (lireParametres(parametres).modeAutomatique) {
            detector.mettreEnPause()
            setEtatDetection(etatVoix, EtatDetectionVoix.PAUSE)
        }
    }
}
