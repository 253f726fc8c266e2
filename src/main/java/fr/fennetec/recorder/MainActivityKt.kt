package fr.fennetec.recorder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.jvm.internal.Ref

// --- LECTURE / ÉCRITURE DES ÉTATS DE L'ÉCRAN D'ENREGISTREMENT ---

private fun lireInformationMiseAJour(state: MutableState<InformationMiseAJour?>): InformationMiseAJour? = state.value

private fun lireEtatEntier(state: MutableIntState): Int = state.intValue

private fun lireBooleen1(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen1(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireBooleen2(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen2(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireEcran(state: MutableState<EcranApplication>): EcranApplication = state.value

// L'écran affiché au démarrage est l'enregistreur
internal fun creerEtatEcran(): MutableState<EcranApplication> = mutableStateOf(EcranApplication.ENREGISTREUR)

private fun lireParametres(state: MutableState<ParametresApp>): ParametresApp = state.value

private fun lireBooleen3(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen3(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireEtatDetectionVoix(state: MutableState<EtatDetectionVoix>): EtatDetectionVoix = state.value

private fun lireEcouteMicro(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireEcouteMicro(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireReel1(state: MutableState<Float>): Float = state.value

private fun ecrireReel1(state: MutableState<Float>, valeur: Float) {
    state.value = valeur
}

private fun lireReel2(state: MutableState<Float>): Float = state.value

private fun ecrireReel2(state: MutableState<Float>, valeur: Float) {
    state.value = valeur
}

private fun lireBooleen4(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen4(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireBooleen5(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen5(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireBooleen6(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen6(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

internal fun lireMediaRecorder(state: MutableState<MediaRecorder?>): MediaRecorder? = state.value

private fun lireLong1(state: MutableState<Long>): Long = state.value

private fun ecrireLong1(state: MutableState<Long>, valeur: Long) {
    state.value = valeur
}

private fun lireLong2(state: MutableState<Long>): Long = state.value

private fun ecrireLong2(state: MutableState<Long>, valeur: Long) {
    state.value = valeur
}

private fun lireLong3(state: MutableState<Long>): Long = state.value

private fun ecrireLong3(state: MutableState<Long>, valeur: Long) {
    state.value = valeur
}

private fun lireEtatLong1(state: MutableLongState): Long = state.longValue

private fun lireEtatLong2(state: MutableLongState): Long = state.longValue

private fun lireMediaPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value

private fun lireBooleen7(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen7(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireTexte1(state: MutableState<String>): String = state.value

private fun lireBooleen8(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen8(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireLong4(state: MutableState<Long>): Long = state.value

private fun ecrireLong4(state: MutableState<Long>, valeur: Long) {
    state.value = valeur
}

private fun lireLong5(state: MutableState<Long>): Long = state.value

private fun ecrireLong5(state: MutableState<Long>, valeur: Long) {
    state.value = valeur
}

private fun lireFichierEnCours(state: MutableState<File?>): File? = state.value

private fun lireFichier(state: MutableState<File?>): File? = state.value

private fun lireBooleen9(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen9(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireBooleen10(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen10(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireTitre(state: MutableState<String>): String = state.value

private fun lireNotes(state: MutableState<String>): String = state.value

private fun lireEnregistrements(state: MutableState<List<EnregistrementInfo>>): List<EnregistrementInfo> = state.value

private fun lireTexte2(state: MutableState<String>): String = state.value

private fun lireFiltre(state: MutableState<FiltreListe>): FiltreListe = state.value

private fun lireLongOptionnel1(state: MutableState<Long?>): Long? = state.value

private fun lireLongOptionnel2(state: MutableState<Long?>): Long? = state.value

internal fun lireEnsemble(state: MutableState<Set<String>>): Set<String> = state.value

private fun lireBooleen11(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen11(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireEnregistrement(state: MutableState<EnregistrementInfo?>): EnregistrementInfo? = state.value

private fun lireBooleen12(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen12(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireBooleen13(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen13(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireTitreModification(state: MutableState<String>): String = state.value

private fun lireNotesModification(state: MutableState<String>): String = state.value

// --- RÉSULTATS DE LA DICTÉE VOCALE ---

// Remplace le titre par le premier texte reconnu
internal fun recevoirTitreDicte(state: MutableState<String>, resultat: ActivityResult) {
    // A cancelled or failed recognition leaves the title unchanged.
    if (resultat.resultCode == Activity.RESULT_OK) {
        val resultats = resultat.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        // The recognizer may return no list or an empty one; only the first candidate is kept.
        if (!resultats.isNullOrEmpty()) {
            ecrireTitre(state, resultats[0])
        }
    }
}

// Ajoute le premier texte reconnu à la suite des notes existantes
internal fun recevoirNotesDictees(state: MutableState<String>, resultat: ActivityResult) {
    if (resultat.resultCode == Activity.RESULT_OK) {
        val resultats = resultat.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        if (!resultats.isNullOrEmpty()) {
            val texte = resultats[0]
            // Blank notes are replaced rather than prefixed; otherwise the text is joined with one
            // space, e.g. "Vol 12" and "retard météo" give "Vol 12 retard météo".
            val notes = if (lireNotes(state).isBlank()) texte else lireNotes(state) + " " + texte
            ecrireNotes(state, notes)
        }
    }
}

internal fun recevoirTitreModificationDicte(state: MutableState<String>, resultat: ActivityResult) {
    if (resultat.resultCode == Activity.RESULT_OK) {
        val resultats = resultat.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        if (!resultats.isNullOrEmpty()) {
            ecrireTitreModification(state, resultats[0])
        }
    }
}

internal fun recevoirNotesModificationDictees(state: MutableState<String>, resultat: ActivityResult) {
    if (resultat.resultCode == Activity.RESULT_OK) {
        val resultats = resultat.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        if (!resultats.isNullOrEmpty()) {
            val texte = resultats[0]
            // Same joining rule as for the notes of a new recording.
            val notes = if (lireNotesModification(state).isBlank()) texte else lireNotesModification(state) + " " + texte
            ecrireNotesModification(state, notes)
        }
    }
}

// --- LANCEMENT DE LA DICTÉE VOCALE ---

private fun dicterTitre(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    // Recognition is requested in French whatever the device language.
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dictez le titre de l'enregistrement")
    // launch throws ActivityNotFoundException when no speech recognizer is installed; the
    // exception is only logged, so the dictation button then does nothing.
    try {
        launcher.launch(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun dicterNotes(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dictez les notes")
    try {
        launcher.launch(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun dicterTitreModification(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dictez le titre")
    try {
        launcher.launch(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun dicterNotesModification(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dictez les notes")
    try {
        launcher.launch(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

// --- LISTE DES ENREGISTREMENTS ---

// Liste les fichiers m4a et wav du dossier, sans le fichier en cours, du plus récent au plus ancien
private fun actualiserListe(
    dossier: File,
    fichierEnCours: MutableState<File?>,
    context: Context,
    enregistrements: MutableState<List<EnregistrementInfo>>
) {
    // listFiles returns null when the folder is missing or unreadable, which ends in an empty list
    // instead of a crash.
    val liste = dossier.listFiles()
        ?.filter { fichier ->
            val extension = fichier.extension.lowercase()
            // Extensions are compared in lowercase so "REC.M4A" is listed as well; the file being
            // recorded is then dropped by absolute path, and when none is set every file is kept.
            extension == "m4a" || extension == "wav"
        }
        ?.filter { fichier ->
            lireFichierEnCours(fichierEnCours) == null ||
                fichier.absolutePath != lireFichierEnCours(fichierEnCours)?.absolutePath
        }
        ?.sortedByDescending { it.lastModified() }
        ?.map { fichier ->
            EnregistrementInfo(
                fichier,
                obtenirTitre(context, fichier),
                obtenirNotes(context, fichier),
                obtenirDateHeure(fichier),
                obtenirDuree(fichier)
            )
        }
        ?: emptyList()
    // Title, notes, date and duration are read for every file on each refresh, so the cost grows
    // with the number of recordings.
    ecrireEnregistrements(enregistrements, liste)
}

internal fun changerEcouteMicro(state: MutableState<Boolean>, valeur: Boolean) {
    ecrireEcouteMicro(state, valeur)
}

// --- ÉCOUTE DU NIVEAU MICRO ---

// Ouvre le micro en dehors du mode automatique, sur l'écran d'enregistrement, et le ferme à la sortie de l'effet
internal fun demarrerEcouteMicro(
    context: Context,
    ecouteMicro: MutableState<Boolean>,
    parametres: MutableState<ParametresApp>,
    drapeau4: MutableState<Boolean>,
    ecran: MutableState<EcranApplication>,
    drapeau9: MutableState<Boolean>,
    handler: Handler,
    etatA: MutableState<*>,
    etatB: MutableState<*>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // The recorder and the running flag live in Ref boxes, so the monitoring thread and the
    // dispose callback created here share the same values after this function has returned.
    val audioRecord = Ref.ObjectRef<AudioRecord?>()
    val enCours = Ref.BooleanRef()
    // All five conditions must hold to open the micro; when any fails, nothing is opened, yet the
    // dispose callback below is still registered and finds no recorder to stop.
    if (lireEcouteMicro(ecouteMicro) && !lireParametres(parametres).modeAutomatique
        && !lireBooleen4(drapeau4)
        && lireEcran(ecran) == EcranApplication.ENREGISTREUR
        && !lireBooleen9(drapeau9)
    ) {
        // getMinBufferSize returns a negative error code when the device cannot capture 44100 Hz
        // mono 16-bit PCM, so the size is tested before any use.
        val tailleTampon = AudioRecord.getMinBufferSize(
            44100,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Without the RECORD_AUDIO permission the recorder is never created and the level is
        // simply not monitored.
        if (tailleTampon > 0 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            // Rate, channel and encoding must stay identical to the getMinBufferSize call, because
            // the buffer size was computed for exactly this format.
            audioRecord.element = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                tailleTampon
            )
            // The saved input id may match no connected device; in that case the recorder keeps
            // the system's default input.
            val entree = obtenirDeviceAudio(context, lireParametres(parametres).entreeAudioId)
            if (entree != null) {
                audioRecord.element?.setPreferredDevice(entree)
            }
            // The flag is raised before recording and before the thread starts, so the thread is
            // handed a flag that already reads true.
            enCours.element = true
            audioRecord.element?.startRecording()
            // The thread gets the same buffer size, the shared flag and recorder boxes, the
            // handler and both states, so all of these must stay consistent with what is opened
            // above.
            Thread { surveillerNiveauMicro(tailleTampon, enCours, audioRecord, handler, etatA, etatB) }.start()
        }
    }
    return scope.onDispose {
        // The shared flag is cleared before stop and release, so the monitoring thread holding it
        // is told to end before the recorder is freed.
        enCours.element = false
        // stop throws IllegalStateException on a recorder that is not recording; the exception is
        // only logged so leaving the screen does not crash.
        try {
            audioRecord.element?.stop()
            audioRecord.element?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
