/*
 * Picks one of three full-screen Compose views from three state flags: the activation screen, a
 * trial intro, or the recorder. The `when` branches are checked in order, so the activation screen
 * wins only while the app is not activated. Activation, starting the trial and opening activation
 * from the recorder each just flip a flag, and recomposition then shows the matching view.
 */
package fr.fennetec.recorder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.log10
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.CardDefaults
import android.media.MediaMetadataRetriever
import android.os.CountDownTimer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.text.style.TextOverflow
import kotlin.jvm.internal.Ref
import android.content.ClipData
import androidx.core.content.FileProvider
import kotlin.math.sqrt

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                // Plain `remember` rather than saved state, so on recreation (such as rotation)
                // this is read again from ActivationManager instead of being restored from the
                // bundle.
                val activated = remember { mutableStateOf(ActivationManager.estActive(this)) }
                // Kept across recreation, so a user who has started the trial is not sent back to
                // the intro after a rotation.
                val trialStarted = rememberSaveable { mutableStateOf(false) }
                val showActivation = rememberSaveable { mutableStateOf(false) }

                when {
                    // If activation is already true, this flag alone does nothing: the second
                    // branch also fails, and `else` shows the recorder.
                    showActivation.value && !activated.value -> {
                        BackHandler(enabled = false) {
                            showActivation.value = false
                        }

                        Column(modifier = Modifier.fillMaxSize()) {
                            TextButton(
                                onClick = { showActivation.value = false }
                            ) {
                                ComposableSingletons.boutonRetourModeEssai(this)
                            }

                            // The callback sets activated, clears trialStarted and closes this
                            // view, so the next composition falls to `else` and shows
                            // RecorderScreen with applicationActivee true.
                            ActivationScreen(
                                onActivationValidee = {
                                    activated.value = true
                                    trialStarted.value = false
                                    showActivation.value = false
                                }
                            )
                        }
                    }

                    // Shown only before the trial starts on an unactivated install; once
                    // trialStarted is true, the user stays in the recorder until activation is
                    // opened.
                    !activated.value && !trialStarted.value -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "FenneTec Recorder",
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(24.dp))

                            Text("Version d'essai : 3 enregistrements de 3 minutes maximum par jour.")

                            Spacer(modifier = Modifier.height(24.dp))

                            Button(
                                onClick = { showActivation.value = true },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                ComposableSingletons.boutonActiverApplicationIntro(this)
                            }

                            Spacer(modifier = Modifier.height(12.dp))

                            // Starting the trial only sets the flag; the screen changes to the
                            // recorder with applicationActivee false.
                            OutlinedButton(
                                onClick = { trialStarted.value = true },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                ComposableSingletons.boutonContinuerModeEssai(this)
                            }
                        }
                    }

                    else -> {
                        // The recorder can reopen activation through this callback; if the user
                        // closes it without activating, trialStarted is still true, so the
                        // recorder appears again.
                        RecorderScreen(
                            applicationActivee = activated.value,
                            onDemanderActivation = { showActivation.value = true }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single composable that owns the recorder, list and settings screens and all their state. When
 * applicationActivee is false, trial rules apply: each start uses one trial, and recording is
 * capped at 180000 ms (3 minutes).
 */
@Composable
fun RecorderScreen(applicationActivee: Boolean, onDemanderActivation: () -> Unit) {
    val context = LocalContext.current
    // Read once per context. A null versionName is shown as "Inconnue".
    val versionApplication = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Inconnue"
    }
    val essaiManager = remember { EssaiManager(context) }
    val miseAJourManager = remember { MiseAJourManager(context.applicationContext) }
    var nouvelleVersion by remember { mutableStateOf<InformationMiseAJour?>(null) }

    // The update check runs once when the screen enters composition. A null result shows no
    // dialog.
    LaunchedEffect(Unit) {
        nouvelleVersion = miseAJourManager.verifierMiseAJour()
    }

    // Read once here and refreshed only after a trial is used by the start button.
    var essaisRestants by remember { mutableIntStateOf(essaiManager.nombreEssaisRestants()) }
    var afficherEssaisEpuises by remember { mutableStateOf(false) }
    var afficherDureeMax by remember { mutableStateOf(false) }
    // Main-looper handler: level values from the audio thread and the monitoring callback are
    // posted here, so state is written on the UI thread.
    val handler = remember { Handler(Looper.getMainLooper()) }

    val dossierEnregistrements = remember {
        File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "FenneTecRecorder")
    }

    // Checked on every recomposition, so a folder removed while the screen is open is created
    // again.
    if (!dossierEnregistrements.exists()) {
        dossierEnregistrements.mkdirs()
    }

    // Only the current screen survives activity recreation. Every other flag here is plain
    // remember and resets.
    var ecran by rememberSaveable { mutableStateOf(EcranApplication.ENREGISTREUR) }
    val parametresEtat = remember { mutableStateOf(chargerParametres(context)) }
    var parametres by parametresEtat

    val voiceDetector = remember { VoiceDetector() }
    val autoAudioRecorder = remember { AutoAudioRecorder() }

    var surveillanceAutomatiqueActive by remember { mutableStateOf(false) }
    var etatAutomatique by remember { mutableStateOf(EtatDetectionVoix.EN_ATTENTE) }
    var microphoneAutorise by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }

    // -60 dB is the floor used by every level calculation below, and it maps to an empty gauge.
    var niveauDb by remember { mutableStateOf(-60f) }
    var niveauJauge by remember { mutableStateOf(0f) }
    var enregistrementEnCours by remember { mutableStateOf(false) }
    var enPause by remember { mutableStateOf(false) }
    var pauseSilenceAutomatique by remember { mutableStateOf(false) }
    var mediaRecorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var tempsEcoule by remember { mutableStateOf(0L) }
    var debutChrono by remember { mutableStateOf(0L) }
    var tempsAvantPause by remember { mutableStateOf(0L) }
    // Trial time already used by finished automatic segments of the current session. It is reset
    // each time a trial is used.
    var dureeCumuleeAutomatique by remember { mutableLongStateOf(0L) }
    var dureeDejaComptee by remember { mutableLongStateOf(0L) }
    val mediaPlayerEtat = remember { mutableStateOf<MediaPlayer?>(null) }
    var mediaPlayer by mediaPlayerEtat
    var lectureEnCours by remember { mutableStateOf(false) }
    var fichierLecture by remember { mutableStateOf("") }
    var lectureEnPause by remember { mutableStateOf(false) }
    val positionLectureEtat = remember { mutableStateOf(0L) }
    var positionLectureMs by positionLectureEtat
    val dureeLectureEtat = remember { mutableStateOf(0L) }
    var dureeLectureMs by dureeLectureEtat
    val fichierEnAttenteEtat = remember { mutableStateOf<File?>(null) }
    var fichierEnAttente by fichierEnAttenteEtat
    var dernierFichierAutomatique by remember { mutableStateOf<File?>(null) }
    var afficherValidation by remember { mutableStateOf(false) }
    var afficherConfirmationAbandon by remember { mutableStateOf(false) }
    var titreNouveau by remember { mutableStateOf("") }
    var notesNouvelles by remember { mutableStateOf("") }
    val listeEnregistrementsEtat = remember { mutableStateOf<List<EnregistrementInfo>>(emptyList()) }
    var listeEnregistrements by listeEnregistrementsEtat
    var recherche by remember { mutableStateOf("") }
    var filtreListe by remember { mutableStateOf(FiltreListe.TOUS) }
    var dateDebutFiltre by remember { mutableStateOf<Long?>(null) }
    var dateFinFiltre by remember { mutableStateOf<Long?>(null) }
    var selection by remember { mutableStateOf<Set<String>>(emptySet()) }
    var afficherSuppressionSelection by remember { mutableStateOf(false) }
    var enregistrementSelectionne by remember { mutableStateOf<EnregistrementInfo?>(null) }
    var afficherModification by remember { mutableStateOf(false) }
    var afficherSuppression by remember { mutableStateOf(false) }
    var titreModification by remember { mutableStateOf("") }
    var notesModification by remember { mutableStateOf("") }

    // Texte reconnu renvoyé par l'activité de dictée, ou null si annulée
    fun texteDicte(resultat: ActivityResult): String? =
        if (resultat.resultCode == Activity.RESULT_OK) {
            // Recognizer results are ordered best first, so only the top candidate is kept. A
            // missing or empty list gives null.
            resultat.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        } else {
            null
        }

    // Appends with one space, e.g. "a" + "b" gives "a b". A blank existing text is replaced, so "
    // " + "b" gives "b".
    fun ajouterTexte(existant: String, ajout: String): String =
        if (existant.isBlank()) ajout else "$existant $ajout"

    // Dictating a title replaces the field. Dictating notes (the next launcher) appends to what is
    // already typed.
    val lanceurDicteeTitre = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { resultat ->
        texteDicte(resultat)?.let { titreNouveau = it }
    }

    val lanceurDicteeNotes = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { resultat ->
        texteDicte(resultat)?.let { notesNouvelles = ajouterTexte(notesNouvelles, it) }
    }

    val lanceurDicteeTitreModification = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { resultat ->
        texteDicte(resultat)?.let { titreModification = it }
    }

    val lanceurDicteeNotesModification = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { resultat ->
        texteDicte(resultat)?.let { notesModification = ajouterTexte(notesModification, it) }
    }

    // launch throws when no speech-recognition activity is installed. The exception is swallowed,
    // so the microphone button then does nothing.
    fun dicter(lanceur: ManagedActivityResultLauncher<Intent, ActivityResult>) {
        val intention = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        try {
            lanceur.launch(intention)
        } catch (e: Exception) {
        }
    }

    // The file awaiting validation is left out, so an unsaved recording never shows in the list.
    // Newest files come first. If listFiles returns null (folder unreadable), the list is empty.
    fun actualiserListe() {
        actualiserListe(dossierEnregistrements, fichierEnAttenteEtat, context, listeEnregistrementsEtat)
    }

    fun arreterLecture() {
        // stop throws IllegalStateException when the player is not in a started or paused state.
        // It is swallowed so release and the state reset always run.
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
        }
        mediaPlayer?.release()
        mediaPlayer = null
        lectureEnCours = false
        lectureEnPause = false
        // Clearing the path also ends the position-polling loop keyed on fichierLecture.
        fichierLecture = ""
        positionLectureMs = 0L
        dureeLectureMs = 0L
    }

    // Same file: toggles pause and resume on the existing player. Different file: the current
    // player is fully stopped before a new one is prepared.
    fun basculerLecture(fichier: File) {
        val lecteur = mediaPlayer
        if (lecteur != null && fichierLecture == fichier.absolutePath) {
            if (lectureEnPause) {
                lecteur.start()
                lectureEnPause = false
            } else {
                lecteur.pause()
                lectureEnPause = true
            }
            return
        }
        arreterLecture()
        val nouveauLecteur = MediaPlayer()
        try {
            nouveauLecteur.setDataSource(fichier.absolutePath)
            // When playback ends, all playback state is reset, so the buttons return to "Lire".
            nouveauLecteur.setOnCompletionListener { arreterLecture() }
            nouveauLecteur.prepare()
            nouveauLecteur.start()
        } catch (e: Exception) {
            nouveauLecteur.release()
            return
        }
        mediaPlayer = nouveauLecteur
        fichierLecture = fichier.absolutePath
        dureeLectureMs = nouveauLecteur.duration.toLong()
        lectureEnCours = true
    }

    fun nouveauFichierEnregistrement(extension: String): File {
        // Names have one-second resolution in the default locale, in the form
        // Enregistrement_yyyy-MM-dd_HH-mm-ss.m4a (or .wav), which obtenirDateHeure reads back.
        val horodatage = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
        return File(dossierEnregistrements, "Enregistrement_$horodatage.$extension")
    }

    // Ends the current recording and always opens the validation dialog. In automatic mode,
    // AutoAudioRecorder owns the file. In manual mode, MediaRecorder does. tempsEcoule is kept so
    // the final duration stays on screen until the dialog resets it.
    fun terminerEnregistrement() {
        if (parametres.modeAutomatique || surveillanceAutomatiqueActive) {
            autoAudioRecorder.stopRecording()
        } else {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example right after start. It is swallowed so release still runs.
                mediaRecorder?.stop()
            } catch (e: Exception) {
            }
            mediaRecorder?.release()
            mediaRecorder = null
        }
        enregistrementEnCours = false
        enPause = false
        pauseSilenceAutomatique = false
        niveauDb = -60f
        niveauJauge = 0f
        titreNouveau = ""
        notesNouvelles = ""
        afficherValidation = true
    }

    // Each voice detection starts a new file. The chronometer restarts from zero for that file.
    fun demarrerEnregistrementAutomatique() {
        arreterLecture()
        val fichier = nouveauFichierEnregistrement("wav")
        autoAudioRecorder.startRecording(fichier)
        fichierEnAttente = fichier
        tempsEcoule = 0L
        tempsAvantPause = 0L
        debutChrono = System.currentTimeMillis()
        enPause = false
        pauseSilenceAutomatique = false
        enregistrementEnCours = true
    }

    // Ends one automatic segment. In trial mode its length is added to the session total, e.g.
    // 60000 ms already used + 45000 ms now = 105000 ms.
    fun terminerEnregistrementAutomatique() {
        autoAudioRecorder.stopRecording()
        if (!applicationActivee) {
            dureeCumuleeAutomatique += tempsEcoule - dureeDejaComptee
            dureeDejaComptee = 0L
        }
        enregistrementEnCours = false
        enPause = false
        pauseSilenceAutomatique = false
        niveauDb = -60f
        niveauJauge = 0f
        // Kept so the Stop button can reopen validation for this file. fichierEnAttente still
        // points to it, so the list refresh below hides it.
        dernierFichierAutomatique = fichierEnAttente
        tempsEcoule = 0L
        tempsAvantPause = 0L
        titreNouveau = ""
        notesNouvelles = ""
        if (surveillanceAutomatiqueActive) {
            afficherValidation = true
        }
        actualiserListe()
    }

    LaunchedEffect(Unit) {
        actualiserListe()
    }

    // The result updates microphoneAutorise, which is a key of both monitoring effects, so they
    // start once access is granted.
    val demandePermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { accordee ->
        microphoneAutorise = accordee
    }

    LaunchedEffect(Unit) {
        if (!microphoneAutorise) {
            demandePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Niveau du micro hors enregistrement en mode manuel
    DisposableEffect(
        microphoneAutorise,
        enregistrementEnCours,
        ecran,
        afficherValidation,
        parametres.entreeAudioId,
        parametres.modeAutomatique
    ) {
        // The manual-mode idle meter runs only when no recording is active, the recorder screen is
        // shown and no validation dialog is open. Any change to these keys disposes the thread and
        // starts a new one.
        if (!microphoneAutorise || parametres.modeAutomatique || enregistrementEnCours ||
            ecran != EcranApplication.ENREGISTREUR || afficherValidation
        ) {
            onDispose { }
        } else {
            val actif = AtomicBoolean(true)
            val entreeAudioId = parametres.entreeAudioId
            val fil = Thread {
                // 44.1 kHz mono 16-bit, at the smallest buffer the device accepts.
                val taille = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                val audioRecord = try {
                    AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        taille
                    )
                } catch (e: Exception) {
                    // If the recorder cannot be built, the thread ends and the meter stays at its
                    // last value.
                    return@Thread
                }
                // The input chosen in the settings is selected by device id. If no input has that
                // id, the default microphone is used.
                context.getSystemService(AudioManager::class.java)
                    ?.getDevices(AudioManager.GET_DEVICES_INPUTS)
                    ?.firstOrNull { it.id == entreeAudioId }
                    ?.let { audioRecord.setPreferredDevice(it) }
                val tampon = ShortArray(taille)
                audioRecord.startRecording()
                // The flag is checked between blocking reads, so after dispose the thread ends
                // within one buffer. It then stops and releases the recorder on the same thread.
                while (actif.get()) {
                    val lus = audioRecord.read(tampon, 0, tampon.size)
                    var maximum = 0
                    for (index in 0 until lus) {
                        maximum = maxOf(maximum, abs(tampon[index].toInt()))
                    }
                    // Peak level in dBFS: 20 * log10(peak / 32767). For example, peak 3277 gives
                    // about -20 dB. Peak 32 gives about -60.2, which is clamped to -60. Silence
                    // (peak 0) is -60.
                    val db = (if (maximum > 0) (log10(maximum / 32767.0) * 20.0).toFloat() else -60f)
                        .coerceIn(-60f, 0f)
                    handler.post {
                        niveauDb = db
                        // Gauge maps -60..0 dB to 0..1, e.g. -20 dB gives (40 / 60) ≈ 0.67.
                        niveauJauge = ((db + 60f) / 60f).coerceIn(0f, 1f)
                    }
                }
                audioRecord.stop()
                audioRecord.release()
            }
            fil.start()
            onDispose { actif.set(false) }
        }
    }

    // Surveillance du micro en mode automatique
    DisposableEffect(
        microphoneAutorise,
        parametres.modeAutomatique,
        parametres.entreeAudioId,
        parametres.preEnregistrementSecondes,
        ecran,
        afficherValidation
    ) {
        if (!microphoneAutorise || !parametres.modeAutomatique ||
            ecran != EcranApplication.ENREGISTREUR || afficherValidation
        ) {
            onDispose { }
        } else {
            // In automatic mode AutoAudioRecorder both measures the level and records, keeping a
            // pre-recording buffer of preEnregistrementSecondes. Changing input, buffer length,
            // screen or dialog restarts monitoring.
            autoAudioRecorder.startMonitoring(
                parametres.preEnregistrementSecondes,
                obtenirDeviceAudio(context, parametres.entreeAudioId)
            ) { db ->
                handler.post {
                    niveauDb = db
                    niveauJauge = ((db + 60f) / 60f).coerceIn(0f, 1f)
                }
            }
            // Monitoring also stops while the validation dialog is open, because
            // afficherValidation is a key.
            onDispose { autoAudioRecorder.stopMonitoring() }
        }
    }

    LaunchedEffect(enregistrementEnCours, enPause, parametres.modeAutomatique) {
        // Manual meter while recording: maxAmplitude returns the peak since the previous call, so
        // polling every 100 ms gives the peak of each 100 ms slice. Pausing or switching mode ends
        // the loop.
        while (!parametres.modeAutomatique && enregistrementEnCours && !enPause) {
            val amplitude = try {
                // An exception reads as 0, which shows -60 dB.
                mediaRecorder?.maxAmplitude ?: 0
            } catch (e: Exception) {
                0
            }
            val db = (if (amplitude > 0) (log10(amplitude / 32767.0) * 20.0).toFloat() else -60f)
                .coerceIn(-60f, 0f)
            niveauDb = db
            niveauJauge = ((db + 60f) / 60f).coerceIn(0f, 1f)
            delay(100L)
        }
    }

    // Chronometer: the time before the last pause plus the time since the last resume. For
    // example, if a pause happens at 30000 ms and 5000 ms pass after resuming, it shows 35000. A
    // user pause or a silence pause freezes it.
    LaunchedEffect(enregistrementEnCours, enPause, pauseSilenceAutomatique) {
        while (enregistrementEnCours && !enPause && !pauseSilenceAutomatique) {
            tempsEcoule = tempsAvantPause + (System.currentTimeMillis() - debutChrono)
            delay(200L)
        }
    }

    LaunchedEffect(fichierLecture, lectureEnCours, lectureEnPause) {
        while (mediaPlayer != null && fichierLecture.isNotBlank()) {
            try {
                positionLectureMs = mediaPlayer?.currentPosition?.toLong() ?: positionLectureMs
                if (dureeLectureMs <= 0L) {
                    dureeLectureMs = mediaPlayer?.duration?.toLong() ?: 0L
                }
            } catch (e: Exception) {
            }
            delay(250L)
        }
    }

    // Limite de durée en mode manuel sans activation
    LaunchedEffect(enregistrementEnCours, enPause, tempsEcoule, applicationActivee) {
        // Re-evaluated on every tempsEcoule update (every 200 ms), so a manual trial recording
        // stops within about 200 ms after 3 minutes.
        if (!applicationActivee && !parametres.modeAutomatique && enregistrementEnCours && !enPause &&
            tempsEcoule >= 180000L
        ) {
            terminerEnregistrement()
        }
    }

    // Limite de durée cumulée en mode automatique sans activation
    LaunchedEffect(applicationActivee, parametres.modeAutomatique, surveillanceAutomatiqueActive, tempsEcoule, dureeCumuleeAutomatique) {
        // The cap covers the whole automatic session: finished segments plus the current one. For
        // example, 150000 ms used + 30000 ms running reaches 180000 and ends it.
        if (!applicationActivee && parametres.modeAutomatique && surveillanceAutomatiqueActive &&
            dureeCumuleeAutomatique + tempsEcoule >= 180000L
        ) {
            // Surveillance is turned off first, so the detection loop cannot start another
            // segment. terminerEnregistrement still takes the automatic branch because
            // modeAutomatique is true.
            surveillanceAutomatiqueActive = false
            if (enregistrementEnCours) {
                terminerEnregistrement()
            }
            afficherDureeMax = true
        }
    }

    // Detection loop: feeds the current level to voiceDetector every 100 ms and acts on its
    // decision. Any change of mode, surveillance, screen or dialog cancels and restarts it.
    LaunchedEffect(parametres.modeAutomatique, surveillanceAutomatiqueActive, ecran, afficherValidation) {
        if (!parametres.modeAutomatique || !surveillanceAutomatiqueActive ||
            ecran != EcranApplication.ENREGISTREUR || afficherValidation
        ) {
            // The detector is reset only when surveillance is off. While a dialog is open or
            // another screen is shown, its state is kept.
            if (!surveillanceAutomatiqueActive) {
                voiceDetector.reinitialiser()
                etatAutomatique = EtatDetectionVoix.EN_ATTENTE
            }
            return@LaunchedEffect
        }
        while (parametres.modeAutomatique && surveillanceAutomatiqueActive &&
            ecran == EcranApplication.ENREGISTREUR && !afficherValidation
        ) {
            // During a user pause the detector is not called, so it sees no levels until resume.
            if (enPause) {
                etatAutomatique = EtatDetectionVoix.PAUSE
                delay(100L)
                continue
            }
            val action = voiceDetector.analyser(
                niveauDb,
                enregistrementEnCours,
                parametres.seuilDb,
                parametres.dureeSilence,
                parametres.pauseAvantNouvelEnregistrement,
                parametres.dureeMaxMinutes
            )
            etatAutomatique = voiceDetector.getEtat()
            when (action) {
                ActionDetectionVoix.DEMARRER_ENREGISTREMENT -> {
                    // Each action is guarded by the current state, so a repeated decision is a
                    // no-op.
                    if (!enregistrementEnCours) {
                        demarrerEnregistrementAutomatique()
                    }
                }
                ActionDetectionVoix.PAUSER_ENREGISTREMENT -> {
                    if (enregistrementEnCours && !pauseSilenceAutomatique) {
                        // The elapsed time is saved so the chronometer continues from it. The same
                        // file stays open during the silence pause.
                        tempsAvantPause = tempsEcoule
                        pauseSilenceAutomatique = true
                        autoAudioRecorder.pauseRecording()
                    }
                }
                ActionDetectionVoix.REPRENDRE_ENREGISTREMENT -> {
                    if (enregistrementEnCours && pauseSilenceAutomatique) {
                        autoAudioRecorder.resumeRecording(0.5f)
                        // The chronometer restarts only after the recorder has resumed.
                        debutChrono = System.currentTimeMillis()
                        pauseSilenceAutomatique = false
                    }
                }
                ActionDetectionVoix.ARRETER_ENREGISTREMENT -> {
                    // Only ends the segment while surveillance is active and no validation is
                    // pending.
                    if (enregistrementEnCours && surveillanceAutomatiqueActive && !afficherValidation) {
                        terminerEnregistrementAutomatique()
                    }
                }
                ActionDetectionVoix.AUCUNE -> Unit
            }
            delay(100L)
        }
    }

    // On leaving composition, monitoring, playback and any manual recorder are released.
    DisposableEffect(Unit) {
        onDispose {
            autoAudioRecorder.stopMonitoring()
            arreterLecture()
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }

    BackHandler(
        enabled = ecran != EcranApplication.ENREGISTREUR || enregistrementSelectionne != null ||
            enregistrementEnCours || surveillanceAutomatiqueActive || afficherValidation
    ) {
        when {
            enregistrementEnCours || surveillanceAutomatiqueActive || afficherValidation -> Unit
            // Edit and delete dialogs close before the details dialog they were opened from.
            afficherModification -> afficherModification = false
            afficherSuppression -> afficherSuppression = false
            enregistrementSelectionne != null -> {
                arreterLecture()
                enregistrementSelectionne = null
            }
            else -> {
                arreterLecture()
                selection = emptySet()
                ecran = EcranApplication.ENREGISTREUR
            }
        }
    }

    // hh:mm:ss from milliseconds, e.g. 3723000 gives 01:02:03.
    val tempsAffiche = String.format(
        Locale.getDefault(),
        "%02d:%02d:%02d",
        tempsEcoule / 3600000L,
        tempsEcoule / 60000L % 60L,
        tempsEcoule / 1000L % 60L
    )

    val enregistrementsFiltres = listeEnregistrements
        .filter { info ->
            when (filtreListe) {
                FiltreListe.TOUS -> true
                FiltreListe.AVEC_TITRE -> info.titre.isNotBlank()
                FiltreListe.SANS_TITRE -> info.titre.isBlank()
            }
        }
        .filter { info ->
            recherche.isBlank() ||
                info.titre.contains(recherche, ignoreCase = true) ||
                info.notes.contains(recherche, ignoreCase = true) ||
                info.dateHeure.contains(recherche, ignoreCase = true)
        }
        .filter { info ->
            val horodatage = obtenirHorodatageEnregistrement(info.fichier)
            // The start date is inclusive. Picker dates are local midnight, so the whole first day
            // is kept.
            val apresDebut = dateDebutFiltre?.let { horodatage >= it } ?: true
            // La date de fin est incluse : on compare au lendemain à minuit
            val avantFin = dateFinFiltre?.let { fin ->
                val calendrier = Calendar.getInstance()
                // For example, an end date at local midnight of day D becomes midnight of D+1, so
                // a recording at 23:59 on D is still kept. Calendar.add handles month ends.
                calendrier.timeInMillis = fin
                calendrier.add(Calendar.DAY_OF_MONTH, 1)
                horodatage < calendrier.timeInMillis
            } ?: true
            apresDebut && avantFin
        }

    // Manual mode and stopped surveillance take precedence over the detector state. The else
    // branch covers any remaining state.
    val titreEtat = when {
        !parametres.modeAutomatique -> "Mode dictaphone manuel"
        !surveillanceAutomatiqueActive -> "Automatique arr\u00eat\u00e9"
        etatAutomatique == EtatDetectionVoix.EN_ATTENTE -> "En attente de son"
        etatAutomatique == EtatDetectionVoix.ENREGISTREMENT -> "Enregistrement automatique"
        etatAutomatique == EtatDetectionVoix.SILENCE_DETECTE -> "Silence d\u00e9tect\u00e9"
        etatAutomatique == EtatDetectionVoix.PAUSE_SILENCE -> "Pause automatique"
        etatAutomatique == EtatDetectionVoix.PAUSE -> "Pause"
        else -> "Attente avant nouvel enregistrement"
    }

    val iconeEtat = when {
        !parametres.modeAutomatique -> "\uD83C\uDF99"
        !surveillanceAutomatiqueActive -> "\u23F9"
        etatAutomatique == EtatDetectionVoix.EN_ATTENTE -> "\uD83D\uDC42"
        etatAutomatique == EtatDetectionVoix.ENREGISTREMENT -> "\uD83D\uDD34"
        etatAutomatique == EtatDetectionVoix.SILENCE_DETECTE -> "\uD83D\uDD07"
        etatAutomatique == EtatDetectionVoix.PAUSE_SILENCE -> "\u23F8"
        etatAutomatique == EtatDetectionVoix.PAUSE -> "\u23F8"
        else -> "\u23F3"
    }

    val descriptionEtat = when {
        !parametres.modeAutomatique -> "Enregistrement manuel"
        !surveillanceAutomatiqueActive -> "Appuyez sur D\u00e9marrer automatique"
        etatAutomatique == EtatDetectionVoix.EN_ATTENTE -> "Le micro attend que le niveau d\u00e9passe le seuil"
        etatAutomatique == EtatDetectionVoix.ENREGISTREMENT -> "Le fichier est en cours d'enregistrement"
        etatAutomatique == EtatDetectionVoix.SILENCE_DETECTE -> "Le d\u00e9lai de silence est en cours"
        etatAutomatique == EtatDetectionVoix.PAUSE_SILENCE ->
            "Le m\u00eame fichier est conserv\u00e9 ; reprise d\u00e8s que la voix revient"
        etatAutomatique == EtatDetectionVoix.PAUSE -> "D\u00e9tection et enregistrement suspendus"
        else -> "Temporisation avant une nouvelle d\u00e9tection"
    }

    if (afficherEssaisEpuises) {
        AlertDialog(
            onDismissRequest = { afficherEssaisEpuises = false },
            confirmButton = {
                TextButton(onClick = { afficherEssaisEpuises = false }) { Text("OK") }
            },
            title = { Text("Essais \u00e9puis\u00e9s") },
            text = { Text("Activez l'application pour continuer \u00e0 enregistrer.") }
        )
    }

    if (afficherDureeMax) {
        AlertDialog(
            onDismissRequest = { afficherDureeMax = false },
            confirmButton = {
                TextButton(onClick = { afficherDureeMax = false }) { Text("OK") }
            },
            title = { Text("Dur\u00e9e maximale atteinte") },
            text = { Text("En version d'essai, la dur\u00e9e d'enregistrement est limit\u00e9e \u00e0 3 minutes.") }
        )
    }

    // startActivity throws when no app can open the link. The exception is ignored and the dialog
    // still closes.
    nouvelleVersion?.let { information ->
        AlertDialog(
            onDismissRequest = { nouvelleVersion = null },
            confirmButton = {
                TextButton(onClick = {
                    nouvelleVersion = null
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(information.apkUrl)))
                    } catch (e: Exception) {
                    }
                }) { Text("T\u00e9l\u00e9charger") }
            },
            dismissButton = {
                TextButton(onClick = { nouvelleVersion = null }) { Text("Plus tard") }
            },
            title = { Text("Mise \u00e0 jour disponible") },
            text = { MiseAJourTexte(information) }
        )
    }

    if (ecran == EcranApplication.ENREGISTREUR) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("FenneTec Recorder", fontSize = 27.sp, fontWeight = FontWeight.Bold)
                    Text("Enregistreur audio & dictaphone", fontSize = 15.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        "Version $versionApplication",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Image(
                    painter = painterResource(R.drawable.logo_recorder),
                    contentDescription = "Logo FenneTec Recorder",
                    modifier = Modifier.size(64.dp)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            if (!applicationActivee) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Version d'essai", fontWeight = FontWeight.Bold)
                        Text("Essais restants : $essaisRestants")
                        Text("Enregistrements limit\u00e9s \u00e0 3 minutes", fontSize = 12.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(
                            onClick = onDemanderActivation,
                            enabled = !enregistrementEnCours && !surveillanceAutomatiqueActive && !afficherValidation
                        ) {
                            Text("Activer l'application")
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(iconeEtat, fontSize = 28.sp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(titreEtat, fontWeight = FontWeight.Bold)
                        Text(descriptionEtat, fontSize = 13.sp)
                        if (parametres.modeAutomatique) {
                            Text("Seuil : ${parametres.seuilDb.toInt()} dB", fontSize = 12.sp)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(15.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Niveau sonore", fontSize = 17.sp)
                Text("${niveauDb.toInt()} dB", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(8.dp))

            LinearProgressIndicator(
                progress = { niveauJauge },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(16.dp)
            )

            if (parametres.modeAutomatique && surveillanceAutomatiqueActive) {
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    if (niveauDb >= parametres.seuilDb) {
                        "Niveau au-dessus du seuil de d\u00e9clenchement"
                    } else {
                        "Seuil de d\u00e9clenchement : ${parametres.seuilDb.toInt()} dB"
                    },
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.height(35.dp))

            Text(tempsAffiche, fontSize = 42.sp, fontWeight = FontWeight.Bold)

            Spacer(modifier = Modifier.height(35.dp))

            // Main button. In automatic mode it toggles surveillance. In manual mode it starts a
            // recording and is disabled while one runs, so Stop ends it.
            Button(
                onClick = {
                    if (parametres.modeAutomatique && surveillanceAutomatiqueActive) {
                        surveillanceAutomatiqueActive = false
                        voiceDetector.reinitialiser()
                        etatAutomatique = EtatDetectionVoix.EN_ATTENTE
                        if (enregistrementEnCours) {
                            terminerEnregistrement()
                        }
                    } else if (!applicationActivee && essaisRestants <= 0) {
                        afficherEssaisEpuises = true
                    } else {
                        if (!applicationActivee) {
                            essaiManager.consommerEssai()
                            essaisRestants = essaiManager.nombreEssaisRestants()
                            dureeCumuleeAutomatique = 0L
                            dureeDejaComptee = 0L
                        }
                        arreterLecture()
                        if (parametres.modeAutomatique) {
                            voiceDetector.reinitialiser()
                            dernierFichierAutomatique = null
                            titreNouveau = ""
                            notesNouvelles = ""
                            // The detection loop starts the first file on its own once the level
                            // crosses the threshold.
                            surveillanceAutomatiqueActive = true
                        } else {
                            val fichier = nouveauFichierEnregistrement("m4a")
                            // The Context constructor is used from API 31. Earlier versions use
                            // the deprecated one.
                            val nouveauRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                MediaRecorder(context)
                            } else {
                                @Suppress("DEPRECATION")
                                MediaRecorder()
                            }
                            try {
                                // MediaRecorder requires this order: source, format, encoder,
                                // output, prepare, start. Setting the encoder before the format
                                // throws.
                                nouveauRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                                // setPreferredDevice exists only from API 28. Below that, the default input is used.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    obtenirDeviceAudio(context, parametres.entreeAudioId)?.let { nouveauRecorder.setPreferredDevice(it) }
                                }
                                nouveauRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                nouveauRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                nouveauRecorder.setOutputFile(fichier.absolutePath)
                                nouveauRecorder.prepare()
                                nouveauRecorder.start()
                            } catch (e: Exception) {
                                // On failure the recorder is released and no recording state is
                                // set.
                                nouveauRecorder.release()
                                return@Button
                            }
                            mediaRecorder = nouveauRecorder
                            fichierEnAttente = fichier
                            tempsEcoule = 0L
                            tempsAvantPause = 0L
                            debutChrono = System.currentTimeMillis()
                            enPause = false
                            pauseSilenceAutomatique = false
                            niveauDb = -60f
                            niveauJauge = 0f
                            enregistrementEnCours = true
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                enabled = if (parametres.modeAutomatique) !afficherValidation else !enregistrementEnCours
            ) {
                Text(
                    if (parametres.modeAutomatique) {
                        if (surveillanceAutomatiqueActive) "Arr\u00eater automatique" else "D\u00e9marrer automatique"
                    } else {
                        "D\u00e9marrer l'enregistrement"
                    },
                    fontSize = 18.sp
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Pause/resume. In automatic mode, the recorder is touched only when a segment is
                // recording and not already paused for silence. Otherwise only enPause changes. A
                // silence pause is later resumed by the detection loop.
                Button(
                    onClick = {
                        if (enPause) {
                            if (parametres.modeAutomatique) {
                                if (enregistrementEnCours && !pauseSilenceAutomatique) {
                                    autoAudioRecorder.resumeRecording(0.5f)
                                }
                            } else {
                                mediaRecorder?.resume()
                            }
                            // The chronometer restarts from now. The detector is reset so silence
                            // timing starts over after the user pause.
                            debutChrono = System.currentTimeMillis()
                            enPause = false
                            voiceDetector.reinitialiser()
                            etatAutomatique = if (enregistrementEnCours) {
                                EtatDetectionVoix.ENREGISTREMENT
                            } else {
                                EtatDetectionVoix.EN_ATTENTE
                            }
                        } else {
                            // Saved before pausing so the chronometer resumes from the same value.
                            tempsAvantPause = tempsEcoule
                            if (parametres.modeAutomatique) {
                                if (enregistrementEnCours && !pauseSilenceAutomatique) {
                                    autoAudioRecorder.pauseRecording()
                                }
                            } else {
                                mediaRecorder?.pause()
                            }
                            enPause = true
                            etatAutomatique = EtatDetectionVoix.PAUSE
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = enregistrementEnCours || parametres.modeAutomatique && surveillanceAutomatiqueActive
                ) {
                    Text(if (enPause) "Reprendre" else "Pause")
                }

                // Stop ends surveillance in every case. If a segment is recording, it is finished
                // and validated. Otherwise, the last automatic file not yet saved or deleted is
                // offered for validation again.
                Button(
                    onClick = {
                        voiceDetector.reinitialiser()
                        etatAutomatique = EtatDetectionVoix.EN_ATTENTE
                        if (enregistrementEnCours) {
                            terminerEnregistrement()
                        } else if (parametres.modeAutomatique && dernierFichierAutomatique != null) {
                            fichierEnAttente = dernierFichierAutomatique
                            dernierFichierAutomatique = null
                            afficherValidation = true
                        }
                        surveillanceAutomatiqueActive = false
                    },
                    modifier = Modifier.weight(1f),
                    enabled = enregistrementEnCours || parametres.modeAutomatique && surveillanceAutomatiqueActive
                ) {
                    Text("Arr\u00eater")
                }
            }

            Spacer(modifier = Modifier.height(40.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(20.dp))

            // The list is refreshed before it is shown, so new or edited files appear.
            OutlinedButton(
                onClick = {
                    actualiserListe()
                    ecran = EcranApplication.LISTE
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp),
                enabled = !enregistrementEnCours && !afficherValidation && !surveillanceAutomatiqueActive
            ) {
                Text("Mes enregistrements")
            }

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedButton(
                onClick = { ecran = EcranApplication.PARAMETRES },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp),
                enabled = !enregistrementEnCours && !afficherValidation && !surveillanceAutomatiqueActive
            ) {
                Text("Param\u00e8tres")
            }

            Spacer(modifier = Modifier.height(15.dp))

            // Playback is stopped before the activity finishes.
            OutlinedButton(
                onClick = {
                    arreterLecture()
                    (context as? Activity)?.finish()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp),
                enabled = !enregistrementEnCours && !afficherValidation && !surveillanceAutomatiqueActive
            ) {
                Text("Quitter")
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    if (ecran == EcranApplication.LISTE) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = {
                        arreterLecture()
                        selection = emptySet()
                        ecran = EcranApplication.ENREGISTREUR
                    }) {
                        Text("Retour")
                    }
                    Text("Mes enregistrements", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }

            item {
                OutlinedTextField(
                    value = recherche,
                    onValueChange = { recherche = it },
                    label = { Text("Rechercher") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { filtreListe = FiltreListe.TOUS },
                        enabled = filtreListe != FiltreListe.TOUS
                    ) { Text("Tous") }
                    OutlinedButton(
                        onClick = { filtreListe = FiltreListe.AVEC_TITRE },
                        enabled = filtreListe != FiltreListe.AVEC_TITRE
                    ) { Text("Avec titre") }
                    OutlinedButton(
                        onClick = { filtreListe = FiltreListe.SANS_TITRE },
                        enabled = filtreListe != FiltreListe.SANS_TITRE
                    ) { Text("Sans titre") }
                }
            }

            item {
                // Returns local midnight of the chosen day with milliseconds zeroed, as the date
                // filter expects. The picker opens on the current filter value or on today.
                fun choisirDate(initiale: Long?, onChoix: (Long) -> Unit) {
                    val calendrier = Calendar.getInstance()
                    initiale?.let { calendrier.timeInMillis = it }
                    DatePickerDialog(
                        context,
                        { _, annee, mois, jour ->
                            val choisi = Calendar.getInstance()
                            choisi.set(annee, mois, jour, 0, 0, 0)
                            choisi.set(Calendar.MILLISECOND, 0)
                            onChoix(choisi.timeInMillis)
                        },
                        calendrier.get(Calendar.YEAR),
                        calendrier.get(Calendar.MONTH),
                        calendrier.get(Calendar.DAY_OF_MONTH)
                    ).show()
                }
                val formatDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(onClick = { choisirDate(dateDebutFiltre) { dateDebutFiltre = it } }) {
                        Text("Du " + (dateDebutFiltre?.let { formatDate.format(Date(it)) } ?: "..."))
                    }
                    OutlinedButton(onClick = { choisirDate(dateFinFiltre) { dateFinFiltre = it } }) {
                        Text("Au " + (dateFinFiltre?.let { formatDate.format(Date(it)) } ?: "..."))
                    }
                    if (dateDebutFiltre != null || dateFinFiltre != null) {
                        TextButton(onClick = {
                            dateDebutFiltre = null
                            dateFinFiltre = null
                        }) {
                            Text("Effacer")
                        }
                    }
                }
            }

            // The bulk delete button appears only when at least one path is selected.
            if (selection.isNotEmpty()) {
                item {
                    Button(
                        onClick = { afficherSuppressionSelection = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Supprimer la s\u00e9lection (${selection.size})")
                    }
                }
            }

            if (enregistrementsFiltres.isEmpty()) {
                item {
                    Text("Aucun enregistrement")
                }
            }

            // Selection is keyed by absolute path. Tapping the card opens details, while the
            // checkbox only changes the selection.
            items(enregistrementsFiltres) { info ->
                val chemin = info.fichier.absolutePath
                val enLecture = fichierLecture == chemin
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { enregistrementSelectionne = info }
                ) {
                    Row(
                        modifier = Modifier.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = chemin in selection,
                            onCheckedChange = { coche ->
                                selection = if (coche) selection + chemin else selection - chemin
                            }
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(info.titre.ifBlank { info.fichier.name }, fontWeight = FontWeight.Bold)
                            Text(info.dateHeure, fontSize = 12.sp)
                        }
                        TextButton(onClick = { basculerLecture(info.fichier) }) {
                            // Shows "Pause" only for the file actually playing and not paused.
                            Text(if (enLecture && lectureEnCours && !lectureEnPause) "Pause" else "Lire")
                        }
                    }
                }
            }
        }
    }

    if (afficherSuppressionSelection) {
        AlertDialog(
            onDismissRequest = { afficherSuppressionSelection = false },
            confirmButton = {
                TextButton(onClick = {
                    arreterLecture()
                    selection.forEach { File(it).delete() }
                    selection.forEach { supprimerInformations(context, File(it)) }
                    selection = emptySet()
                    enregistrementSelectionne = null
                    afficherSuppressionSelection = false
                    actualiserListe()
                }) {
                    Text("Supprimer")
                }
            },
            dismissButton = {
                TextButton(onClick = { afficherSuppressionSelection = false }) { Text("Annuler") }
            },
            title = { Text("Supprimer la s\u00e9lection") },
            text = { Text("Supprimer ${selection.size} enregistrement(s) ?") }
        )
    }

    // This dialog ignores outside taps and back, so a finished recording must be saved or deleted.
    // While it is open, both monitoring effects stay stopped.
    if (afficherValidation) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    fichierEnAttente?.let {
                        enregistrerTitre(context, it, titreNouveau)
                        enregistrerNotes(context, it, notesNouvelles)
                    }
                    fichierEnAttente = null
                    dernierFichierAutomatique = null
                    afficherValidation = false
                    tempsEcoule = 0L
                    actualiserListe()
                }) {
                    Text("Enregistrer")
                }
            },
            dismissButton = {
                TextButton(onClick = { afficherConfirmationAbandon = true }) { Text("Supprimer") }
            },
            title = { Text("Enregistrement termin\u00e9") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = titreNouveau,
                        onValueChange = { titreNouveau = it },
                        label = { Text("Titre") },
                        singleLine = true,
                        trailingIcon = {
                            TextButton(onClick = { dicter(lanceurDicteeTitre) }) { Text("\uD83C\uDF99") }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = notesNouvelles,
                        onValueChange = { notesNouvelles = it },
                        label = { Text("Notes") },
                        trailingIcon = {
                            TextButton(onClick = { dicter(lanceurDicteeNotes) }) { Text("\uD83C\uDF99") }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }

    // Shown over the validation dialog. Confirming deletes the pending file and closes both
    // dialogs. Cancelling returns to validation.
    if (afficherConfirmationAbandon) {
        AlertDialog(
            onDismissRequest = { afficherConfirmationAbandon = false },
            confirmButton = {
                TextButton(onClick = {
                    fichierEnAttente?.delete()
                    fichierEnAttente?.let { supprimerInformations(context, it) }
                    fichierEnAttente = null
                    dernierFichierAutomatique = null
                    afficherConfirmationAbandon = false
                    afficherValidation = false
                    tempsEcoule = 0L
                    actualiserListe()
                }) {
                    Text("Supprimer")
                }
            },
            dismissButton = {
                TextButton(onClick = { afficherConfirmationAbandon = false }) { Text("Annuler") }
            },
            title = { Text("Supprimer l'enregistrement") },
            text = { Text("L'enregistrement sera d\u00e9finitivement supprim\u00e9.") }
        )
    }

    // Details of one recording. Closing it stops any playback.
    enregistrementSelectionne?.let { info ->
        AlertDialog(
            onDismissRequest = {
                arreterLecture()
                enregistrementSelectionne = null
            },
            confirmButton = {
                TextButton(onClick = {
                    arreterLecture()
                    enregistrementSelectionne = null
                }) {
                    Text("Fermer")
                }
            },
            title = { Text(info.titre.ifBlank { info.fichier.name }) },
            text = {
                val enLecture = fichierLecture == info.fichier.absolutePath
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(info.dateHeure, fontSize = 13.sp)
                    Text("Durée : ${info.duree}", fontSize = 13.sp)
                    if (info.notes.isNotBlank()) {
                        Text(info.notes)
                    }
                    if (enLecture) {
                        // Progress = position / duration, e.g. 30000 / 120000 = 0.25. An unknown
                        // duration (0) shows an empty bar.
                        LinearProgressIndicator(
                            progress = {
                                if (dureeLectureMs > 0L) {
                                    (positionLectureMs.toFloat() / dureeLectureMs).coerceIn(0f, 1f)
                                } else {
                                    0f
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // mm:ss with minutes not wrapped, e.g. 3725000 ms shows 62:05.
                        Text(
                            String.format(
                                Locale.getDefault(),
                                "%02d:%02d / %02d:%02d",
                                positionLectureMs / 60000L,
                                positionLectureMs / 1000L % 60L,
                                dureeLectureMs / 60000L,
                                dureeLectureMs / 1000L % 60L
                            ),
                            fontSize = 12.sp
                        )
                        Slider(
                            value = positionLectureMs.toFloat().coerceIn(0f, dureeLectureMs.coerceAtLeast(1L).toFloat()),
                            onValueChange = { onSeekChange(dureeLectureEtat, mediaPlayerEtat, positionLectureEtat, it) },
                            valueRange = 0f..dureeLectureMs.coerceAtLeast(1L).toFloat()
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { reculerClick(parametresEtat, mediaPlayerEtat, positionLectureEtat, dureeLectureEtat) }) {
                                reculerLabel(parametresEtat)
                            }
                            OutlinedButton(onClick = { avancerClick(parametresEtat, mediaPlayerEtat, positionLectureEtat, dureeLectureEtat) }) {
                                avancerLabel(parametresEtat)
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { basculerLecture(info.fichier) }) {
                            Text(if (enLecture && lectureEnCours && !lectureEnPause) "Pause" else "Lire")
                        }
                        OutlinedButton(onClick = {
                            titreModification = info.titre
                            notesModification = info.notes
                            afficherModification = true
                        }) {
                            Text("Modifier")
                        }
                        OutlinedButton(onClick = { afficherSuppression = true }) {
                            Text("Supprimer")
                        }
                    }
                    OutlinedButton(onClick = { partagerClick(info, context) }) {
                        ComposableSingletons.boutonPartager(this)
                    }
                }
            }
        )
    }

    if (afficherModification) {
        AlertDialog(
            onDismissRequest = { afficherModification = false },
            confirmButton = {
                TextButton(onClick = {
                    enregistrementSelectionne?.let {
                        enregistrerTitre(context, it.fichier, titreModification)
                        enregistrerNotes(context, it.fichier, notesModification)
                    }
                    afficherModification = false
                    enregistrementSelectionne = null
                    actualiserListe()
                }) {
                    Text("Enregistrer")
                }
            },
            dismissButton = {
                TextButton(onClick = { afficherModification = false }) { Text("Annuler") }
            },
            title = { Text("Modifier l'enregistrement") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = titreModification,
                        onValueChange = { titreModification = it },
                        label = { Text("Titre") },
                        singleLine = true,
                        trailingIcon = {
                            TextButton(onClick = { dicter(lanceurDicteeTitreModification) }) { Text("\uD83C\uDF99") }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = notesModification,
                        onValueChange = { notesModification = it },
                        label = { Text("Notes") },
                        trailingIcon = {
                            TextButton(onClick = { dicter(lanceurDicteeNotesModification) }) { Text("\uD83C\uDF99") }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }

    if (afficherSuppression) {
        AlertDialog(
            onDismissRequest = { afficherSuppression = false },
            confirmButton = {
                TextButton(onClick = {
                    arreterLecture()
                    enregistrementSelectionne?.fichier?.delete()
                    enregistrementSelectionne?.fichier?.let { supprimerInformations(context, it) }
                    enregistrementSelectionne = null
                    afficherSuppression = false
                    actualiserListe()
                }) {
                    Text("Supprimer")
                }
            },
            dismissButton = {
                TextButton(onClick = { afficherSuppression = false }) { Text("Annuler") }
            },
            title = { Text("Supprimer l'enregistrement") },
            text = { Text("L'enregistrement sera d\u00e9finitivement supprim\u00e9.") }
        )
    }

    if (ecran == EcranApplication.PARAMETRES) {
        // Saving persists the settings and resets the detector. Leaving automatic mode also stops
        // surveillance. The new values restart the effects keyed on them.
        SettingsScreen(
            parametres,
            { ecran = EcranApplication.ENREGISTREUR },
            { nouveauxParametres ->
                parametres = nouveauxParametres
                enregistrerParametres(context, nouveauxParametres)
                voiceDetector.reinitialiser()
                if (!nouveauxParametres.modeAutomatique) {
                    surveillanceAutomatiqueActive = false
                    etatAutomatique = EtatDetectionVoix.EN_ATTENTE
                }
                ecran = EcranApplication.ENREGISTREUR
            }
        )
    }
}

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
            recorderScreenArreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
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
        recorderScreenArreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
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
            recorderScreenArreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
            enregistrementSelectionne.value = null
        }
        // Leaving any other screen also stops playback and drops the multi-selection before
        // returning to the recorder.
        ecranCourant.value != EcranApplication.ENREGISTREUR -> {
            recorderScreenArreterLecture(lecteur, enLecture, lecturePausee, fichierLecture, positionActuelle, dureeFichier)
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

@Composable
fun RowScope.pauseLabel(isPaused: MutableState<Boolean>) {
    // The label shows the action the button will perform, so it reads "Reprendre" while paused.
    Text(if (lireEnPause(isPaused)) "Reprendre" else "Pause")
}

// In automatic mode a tap stops a running recording, or otherwise re-arms the voice detector
// and reopens the last recorded file's details.
fun handleRecordingTap(
    detector: VoiceDetector,
    context: Context,
    parametres: MutableState<ParametresApp>,
    autoActif: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    recorder: AutoAudioRecorder,
    mediaRecorder: MutableState<MediaRecorder?>,
    enPause: MutableState<Boolean>,
    sessionValide: MutableState<Boolean>,
    niveauDb: MutableState<Float>,
    niveauJauge: MutableState<Float>,
    titre: MutableState<String>,
    notes: MutableState<String>,
    afficherValidation: MutableState<Boolean>,
    voiceState: MutableState<EtatDetectionVoix>,
    lastFile: MutableState<File?>,
    currentFile: MutableState<File?>
) {
    if (lireParametres(parametres).modeAutomatique) {
        // The automatic flag is cleared before either branch runs.
        ecrireBooleen3(autoActif, false)
        if (lireBooleen4(isRecording)) {
            recorderScreenTerminerEnregistrement(recorder, parametres, autoActif, mediaRecorder, isRecording, enPause, sessionValide, niveauDb, niveauJauge, titre, notes, afficherValidation)
        } else {
            // Re-arming order: pause flag off, detector reset, then the voice state goes back
            // to waiting.
            ecrireEnPause(enPause, false)
            detector.reinitialiser()
            setEtatVoix(voiceState, EtatDetectionVoix.EN_ATTENTE)
            val file = lireFichier(lastFile)
            // The last file may have been deleted since it was recorded; in that case the details
            // are left unchanged.
            if (file != null && file.exists()) {
                setFichierCourant(currentFile, file)
                setTitre(titre, obtenirTitre(context, file))
                setNotes(notes, obtenirNotes(context, file))
                ecrireAfficherValidation(afficherValidation, true)
            }
        }
    } else {
        // In manual mode every tap ends the recording, whether or not one is running.
        recorderScreenTerminerEnregistrement(recorder, parametres, autoActif, mediaRecorder, isRecording, enPause, sessionValide, niveauDb, niveauJauge, titre, notes, afficherValidation)
    }
}

fun refreshAndShowList(
    file: File,
    fileState: MutableState<File?>,
    context: Context,
    items: MutableState<List<EnregistrementInfo>>,
    screen: MutableState<EcranApplication>
) {
    // The list is refreshed before the screen switches, so it is current when first shown.
    actualiserListe(file, fileState, context, items)
    setApplication(screen, EcranApplication.LISTE)
}

fun showSettings(screen: MutableState<EcranApplication>) {
    setApplication(screen, EcranApplication.PARAMETRES)
}

fun exitApplication(
    context: Context,
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPaused: MutableState<Boolean>,
    currentFile: MutableState<String>,
    position: MutableState<Long>,
    duration: MutableState<Long>
) {
    // Playback is stopped first. If the context is not an Activity, playback still stops but
    // nothing is finished.
    recorderScreenArreterLecture(player, isPlaying, isPaused, currentFile, position, duration)
    (context as? Activity)?.finishAffinity()
}

fun LazyListScope.recorderList(
    list: List<EnregistrementInfo>, screen: MutableState<EcranApplication>, player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>, isPaused: MutableState<Boolean>, currentFile: MutableState<String>,
    position: MutableState<Long>, duration: MutableState<Long>, selectedPaths: MutableState<Set<String>>,
    afficherSuppressionSelection: MutableState<Boolean>, recherche: MutableState<String>, filtreListe: MutableState<FiltreListe>, context: Context,
    dateDebutFiltre: MutableState<Long?>, dateFinFiltre: MutableState<Long?>, enregistrementSelectionne: MutableState<EnregistrementInfo?>
) {
    item { ComposableSingletons.enteteMesEnregistrements(this) }
    item {
        Button(
            onClick = remember(screen) {
                {
                    // Leaving the list stops playback and clears the selection, so neither carries
                    // over to the recorder screen.
                    recorderScreenArreterLecture(player, isPlaying, isPaused, currentFile, position, duration)
                    setSelection(selectedPaths, emptySet())
                    setApplication(screen, EcranApplication.ENREGISTREUR)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) { ComposableSingletons.boutonRetourEnregistreur(this) }
    }
    // A non-empty selection replaces the single item below with a count, bulk select/clear buttons
    // and the selection action row.
    if (lireEnsemble(selectedPaths).isNotEmpty()) {
        item {
            Text(
                text = "${lireEnsemble(selectedPaths).size} sélectionné(s)",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = remember(list) {
                        {
                            // Selection is kept as absolute paths, the same form the per-card
                            // membership check uses, so select-all marks every card in the current
                            // list.
                            val paths = list.map { it.fichier.absolutePath }.toSet()
                            setSelection(selectedPaths, paths)
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { ComposableSingletons.boutonToutSelectionner(this) }
                OutlinedButton(
                    onClick = remember { { setSelection(selectedPaths, emptySet()) } },
                    modifier = Modifier.weight(1f)
                ) { ComposableSingletons.boutonAnnulerSelection(this) }
            }
        }
        item { deleteSelectionButton(afficherSuppressionSelection, selectedPaths) }
    } else {
        item { ComposableSingletons.aideSelectionMultiple(this) }
    }
    item { searchField(recherche) }
    item { filtreChips(filtreListe) }
    item { ComposableSingletons.enteteFiltreDate(this) }
    item {
        dateButtons(context, dateDebutFiltre, dateFinFiltre)
    }
    // This extra item appears only while at least one of the two values is set.
    if (lireDateDebutFiltre(dateDebutFiltre) != null || lireDateFinFiltre(dateFinFiltre) != null) {
        item { BoutonReinitialiserDates(dateDebutFiltre, dateFinFiltre, ComposableSingletons.boutonEffacerFiltreDate) }
    }
    // An empty list gets one placeholder item, so items() is never called with a count of zero.
    if (list.isEmpty()) item { ComposableSingletons.texteAucunEnregistrement(this) }
    else items(
        count = list.size,
        key = { cheminFichier(list[it]) }
    ) { index ->
        recorderScreenElementListe(
            list = list,
            selectedPaths = selectedPaths,
            enregistrementSelectionne = enregistrementSelectionne,
            index = index
        )
    }
    item { ComposableSingletons.espaceFinListe(this) }
}

@Composable
internal fun LazyItemScope.recorderScreenElementListe(list: List<EnregistrementInfo>, selectedPaths: MutableState<Set<String>>, enregistrementSelectionne: MutableState<EnregistrementInfo?>, index: Int) {
    EnregistrementItemContent(list, selectedPaths, enregistrementSelectionne)(this, index)
}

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
private fun RowScope.dateDebutButtonLabel(dateDebut: MutableState<Long?>) {
    TexteDateDebut(dateDebut)
}

@Composable
private fun RowScope.dateFinButtonLabel(dateFin: MutableState<Long?>) {
    TexteDateFin(dateFin)
}

private fun dateFinButtonClick(
    dateFin: MutableState<Long?>,
    dateDebut: MutableState<Long?>,
    context: Context
) {
    // The picker is seeded with this button's current value, which may be null. The callback
    // writes the pick back into the same state and clears the other one.
    ouvrirCalendrier(context, currentDate(dateFin)) { value ->
        applyDateChoice(dateFin, dateDebut, value)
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
            dateDebutButtonLabel(dateDebut)
        }

        OutlinedButton(
            onClick = { dateFinButtonClick(dateFin, dateDebut, context) },
            modifier = Modifier.weight(1f)
        ) {
            dateFinButtonLabel(dateFin)
        }
    }
}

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
    dossier: File,
    selectionMultiple: MutableState<Set<String>>,
    selectionMultipleActive: MutableState<Boolean>,
    enLecture: MutableState<Boolean>,
    fichierLecture: MutableState<String>,
    lecteur: MutableState<MediaPlayer?>,
    lecturePausee: MutableState<Boolean>,
    positionActuelle: MutableState<Long>,
    dureeFichier: MutableState<Long>,
    enregistrements: MutableState<List<EnregistrementInfo>>,
    enregistrementSelectionne: MutableState<EnregistrementInfo?>,
    fichierSelectionneLecture: MutableState<File?>,
    contenu: @Composable RowScope.() -> Unit
) {
    // The handler is rebuilt only when context or dossier change, so it keeps the state objects
    // passed at first composition. The arguments are forwarded in supprimerSelection's order, with
    // context after enregistrements and dossier before fichierSelectionneLecture.
    val onClick = remember(context, dossier) {
        {
            supprimerSelection(
                selectionMultiple, selectionMultipleActive, enLecture, fichierLecture, lecteur, lecturePausee, positionActuelle, dureeFichier, enregistrements,
                context, enregistrementSelectionne, dossier, fichierSelectionneLecture
            )
        }
    }
    TextButton(onClick = onClick, content = contenu)
}

fun supprimerSelection(selectionMultiple: MutableState<Set<String>>, selectionMultipleActive: MutableState<Boolean>, enLecture: MutableState<Boolean>, fichierLecture: MutableState<String>, lecteur: MutableState<MediaPlayer?>, lecturePausee: MutableState<Boolean>, positionActuelle: MutableState<Long>, dureeFichier: MutableState<Long>, enregistrements: MutableState<List<EnregistrementInfo>>, context: Context, enregistrementSelectionne: MutableState<EnregistrementInfo?>, dossier: File, fichierSelectionneLecture: MutableState<File?>) {
    supprimerSelectionsMultiples(selectionMultiple, selectionMultipleActive, enLecture, fichierLecture, lecteur, lecturePausee, positionActuelle, dureeFichier, enregistrements, context, enregistrementSelectionne, dossier, fichierSelectionneLecture)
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

/**
 * The first launcher feeds title dictation and the second feeds notes dictation. Swapping them
 * sends the text to the wrong field.
 */
@Composable
fun editionContent(
    lanceurTitre: ManagedActivityResultLauncher<Intent, ActivityResult>,
    lanceurNotes: ManagedActivityResultLauncher<Intent, ActivityResult>,
    titreState: MutableState<String>,
    notesState: MutableState<String>
) {
    // The column scrolls so the buttons stay reachable when the notes field grows to seven lines.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        OutlinedTextField(
            value = titreState.value,
            onValueChange = { titreState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Titre") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { dicterTitreModification(lanceurTitre) },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Dicter le titre") }
        )
        Spacer(Modifier.height(14.dp))
        // The notes field is between four and seven lines tall.
        OutlinedTextField(
            value = notesState.value,
            onValueChange = { notesState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes") },
            maxLines = 7,
            minLines = 4
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { dicterNotesModification(lanceurNotes) },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Dicter les notes") }
        )
    }
}

@Composable
fun avancerLabel(parametresState: MutableState<ParametresApp>) {
    Text(
        parametresState.value.avanceReculLectureSecondes.toString()
                + " s ↷"
    )
}

@Composable
fun reculerLabel(parametresState: MutableState<ParametresApp>) {
    Text(
        "↶ " + parametresState.value.avanceReculLectureSecondes
                + " s"
    )
}

@Composable
fun lireButtonLabel(
    info: EnregistrementInfo,
    fichierState: MutableState<String>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>
) {
    // The pause and resume labels apply only to the recording whose file is currently loaded.
    // Every other recording always shows "Lire".
    val current = fichierState.value == info.fichier.absolutePath
    Text(
        if (!current) "▶ Lire" else (if (lectureState.value) "⏸ Pause" else if (pauseState.value) "▶ Reprendre" else "▶ Lire")
    )
}

@Composable
fun stopButton(
    lecteurState: MutableState<MediaPlayer?>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>,
    fichierState: MutableState<String>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>,
    infoState: MutableState<EnregistrementInfo?>
) {
    // Playback is stopped before the selected recording is cleared, so closing never leaves the
    // player running.
    TextButton(
        onClick = {
            recorderScreenArreterLecture(
                lecteurState,
                lectureState,
                pauseState,
                fichierState,
                positionState,
                dureeState
            )
            infoState.value = null
        },
        content = { Text("Fermer") }
    )
}

fun lireClick(
    info: EnregistrementInfo,
    fichierState: MutableState<String>,
    lecteurState: MutableState<MediaPlayer?>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    recorderScreenLireFichier(
        fichierState,
        lecteurState,
        lectureState,
        pauseState,
        positionState,
        dureeState,
        info.fichier
    )
}

fun arreterClick(
    lecteurState: MutableState<MediaPlayer?>,
    lectureState: MutableState<Boolean>,
    pauseState: MutableState<Boolean>,
    fichierState: MutableState<String>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    recorderScreenArreterLecture(
        lecteurState,
        lectureState,
        pauseState,
        fichierState,
        positionState,
        dureeState
    )
}

fun reculerClick(
    parametresState: MutableState<ParametresApp>,
    lecteurState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    // The seconds setting is converted to milliseconds and negated, so 10 s becomes a -10000 ms
    // move.
    recorderScreenDeplacerLecture(
        lecteurState,
        positionState,
        dureeState,
        (-parametresState.value.avanceReculLectureSecondes.toLong() * 1000L)
    )
}

fun avancerClick(
    parametresState: MutableState<ParametresApp>,
    lecteurState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    dureeState: MutableState<Long>
) {
    // Same conversion as reculerClick without the sign: 10 s becomes +10000 ms.
    recorderScreenDeplacerLecture(
        lecteurState,
        positionState,
        dureeState,
        (parametresState.value.avanceReculLectureSecondes * 1000L)
    )
}

fun onSeekChange(
    dureeState: MutableState<Long>,
    lecteurState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    valeur: Float
) {
    // The slider value is truncated to whole milliseconds and clamped to the track length, so
    // 12345.9 becomes 12345, or 10000 for a 10000 ms track. The position is updated only if seekTo
    // does not throw, and any exception is swallowed, leaving the old position.
    val position = valeur.toLong().coerceIn(0L, dureeState.value)
    try {
        lecteurState.value?.seekTo(position.toInt())
        positionState.value = position
    } catch (_: Exception) {
    }
}

fun partagerClick(info: EnregistrementInfo, context: Context) {
    recorderScreenPartagerFichier(context, info.fichier, info.titre)
}

fun ouvrirEdition(
    info: EnregistrementInfo,
    titreState: MutableState<String>,
    notesState: MutableState<String>,
    editionVisibleState: MutableState<Boolean>
) {
    // The edit fields are filled from the recording before the editor is shown, so editing starts
    // from the stored title and notes.
    titreState.value = info.titre
    notesState.value = info.notes
    editionVisibleState.value = true
}

fun afficherDialogue(dialogueState: MutableState<Boolean>) {
    dialogueState.value = true
}

fun fermerEdition(editionVisibleState: MutableState<Boolean>) {
    editionVisibleState.value = false
}

@Composable
private fun recorderScreenBoutonEnregistrerModifications(context: Context, dossier: File, enregistrementSelectionne: MutableState<EnregistrementInfo?>, titreEdite: MutableState<String>, notesEditees: MutableState<String>, modeEdition: MutableState<Boolean>, fichierLecture: MutableState<File?>, enregistrements: MutableState<List<EnregistrementInfo>>) {
    TextButton(
        onClick = { enregistrerModifications(context, enregistrementSelectionne, titreEdite, notesEditees, modeEdition, dossier, fichierLecture, enregistrements) }
    ) {
        Text("Enregistrer")
    }
}

@Composable
private fun recorderScreenBoutonAnnulerModifications(modeEdition: MutableState<Boolean>) {
    TextButton(
        onClick = { ecrireModeEdition(modeEdition, false) }
    ) {
        Text("Annuler")
    }
}

private fun recorderScreenFermerConfirmationSuppression(confirmationSuppression: MutableState<Boolean>) {
    ecrireConfirmationSuppression(confirmationSuppression, false)
}

@Composable
private fun recorderScreenBoutonSupprimer(context: Context, dossier: File, enregistrementSelectionne: MutableState<EnregistrementInfo?>, fichierLecture: MutableState<String>, lecteur: MutableState<MediaPlayer?>, enLecture: MutableState<Boolean>, lecturePausee: MutableState<Boolean>, positionActuelle: MutableState<Long>, dureeFichier: MutableState<Long>, confirmationSuppression: MutableState<Boolean>, fichierSelectionneLecture: MutableState<File?>, enregistrements: MutableState<List<EnregistrementInfo>>) {
    TextButton(
        onClick = { supprimerSelection(context, enregistrementSelectionne, fichierLecture, lecteur, enLecture, lecturePausee, positionActuelle, dureeFichier, confirmationSuppression, dossier, fichierSelectionneLecture, enregistrements) }
    ) {
        Text("Supprimer")
    }
}

@Composable
private fun recorderScreenBoutonAnnulerSuppression(confirmationSuppression: MutableState<Boolean>) {
    TextButton(
        onClick = { ecrireConfirmationSuppression(confirmationSuppression, false) }
    ) {
        Text("Annuler")
    }
}

private fun recorderScreenRetourEnregistreur(ecran: MutableState<EcranApplication>) {
    setApplication(ecran, EcranApplication.ENREGISTREUR)
}

// Applique et sauvegarde les nouveaux paramètres, réinitialise la détection de voix
// puis revient à l'écran d'enregistrement.
private fun recorderScreenAppliquerParametres(detector: VoiceDetector, context: Context, parametres: MutableState<ParametresApp>, autoActif: MutableState<Boolean>, etatVoix: MutableState<EtatDetectionVoix>, ecran: MutableState<EcranApplication>, nouveauxParametres: ParametresApp) {
    setParametres(parametres, nouveauxParametres)
    ecrireBooleen3(autoActif, false)
    // The detector is reset before the state returns to EN_ATTENTE, so the new settings start from
    // a fresh detection rather than from a half-finished one.
    detector.reinitialiser()
    setEtatVoix(etatVoix, EtatDetectionVoix.EN_ATTENTE)
    // Persisting comes after the in-memory update, so the screen shows the new values even before
    // the write completes.
    enregistrerParametres(context, nouveauxParametres)
    setApplication(ecran, EcranApplication.ENREGISTREUR)
}

// ═══════════════════════════════════════════
// LIGNE COMPACTE GÉNÉRIQUE
// ═══════════════════════════════════════════
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LigneCompacte(info: EnregistrementInfo, selectionne: Boolean, modeSelection: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .combinedClickable(
                onClick = { onClick() },
                onLongClick = { onLongClick() }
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
        LigneCompacteContenu(modeSelection, selectionne, onClick, info)
    }
}

@Composable
private fun ColumnScope.LigneCompacteContenu(
    modeSelection: Boolean,
    selectionne: Boolean,
    onClick: () -> Unit,
    info: EnregistrementInfo
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (modeSelection) {
            // Toggling the box calls the same onClick as the row and ignores the new value. The
            // checked state comes only from selectionne.
            Checkbox(
                checked = selectionne,
                onCheckedChange = { onClick() }
            )

            Spacer(Modifier.width(8.dp))
        }

        // weight(1f) takes the remaining width, which keeps the duration at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank title promotes the date to the main line in normal weight, and the second
            // line is omitted.
            Text(
                text = if (info.titre.isNotBlank()) info.titre else info.dateHeure,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = if (info.titre.isNotBlank()) FontWeight.Bold else FontWeight.Normal
            )

            if (info.titre.isNotBlank()) {
                Text(
                    text = info.dateHeure,
                    fontSize = 12.sp
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        Text(
            text = info.duree,
            fontSize = 13.sp
        )
    }
}

/**
 * Keys are the absolute path plus a suffix, so a moved or renamed file loses its title and notes.
 * A missing key reads as "".
 */
fun obtenirTitre(context: Context, fichier: File): String {
    return context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .getString(fichier.absolutePath + "_titre", "")
        .orEmpty()
}

fun enregistrerTitre(context: Context, fichier: File, titre: String) {
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .edit()
        .putString(fichier.absolutePath + "_titre", titre)
        .apply()
}

fun obtenirNotes(context: Context, fichier: File): String {
    return context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .getString(fichier.absolutePath + "_notes", "")
        .orEmpty()
}

fun enregistrerNotes(context: Context, fichier: File, notes: String) {
    context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .edit()
        .putString(fichier.absolutePath + "_notes", notes)
        .apply()
}

/**
 * Both keys are removed in one edit, so title and notes disappear together.
 */
fun supprimerInformations(context: Context, fichier: File) {
    context
        .getSharedPreferences("informations_enregistrements", Context.MODE_PRIVATE)
        .edit()
        .remove(fichier.absolutePath + "_titre")
        .remove(fichier.absolutePath + "_notes")
        .apply()
}

// File names carry the recording date after the "Enregistrement_" prefix;
// the file's modification time is used when it cannot be parsed.
fun obtenirHorodatageEnregistrement(fichier: File): Long {
    return try {
        // Only the prefix and the last extension are stripped. A name with no extension is parsed
        // whole.
        val dateTexte = fichier.name
            .removePrefix("Enregistrement_")
            .substringBeforeLast(".")

        val format = SimpleDateFormat(
            "yyyy-MM-dd_HH-mm-ss",
            Locale.getDefault()
        )

        // With strict parsing, out-of-range fields such as month 13 fail instead of rolling over,
        // so the modification time is used.
        format.isLenient = false

        format.parse(dateTexte)?.time
            ?: fichier.lastModified()
    } catch (_: Exception) {
        fichier.lastModified()
    }
}

fun obtenirDateHeure(fichier: File): String {
    return try {
        val dateTexte = fichier.name
            .removePrefix("Enregistrement_")
            .substringBeforeLast(".")

        val formatFichier = SimpleDateFormat(
            "yyyy-MM-dd_HH-mm-ss",
            Locale.getDefault()
        )

        val formatAffichage = SimpleDateFormat(
            "dd/MM/yyyy à HH:mm",
            Locale.getDefault()
        )

        // This parser keeps the default lenient mode, unlike obtenirHorodatageEnregistrement.
        val date = formatFichier.parse(dateTexte)

        if (date != null) {
            formatAffichage.format(date)
        } else {
            dateTexte
        }
    } catch (_: Exception) {
        // A name that does not match the pattern falls back to the file's modification time, shown
        // in the display format.
        SimpleDateFormat(
            "dd/MM/yyyy à HH:mm",
            Locale.getDefault()
        ).format(Date(fichier.lastModified()))
    }
}

fun obtenirDuree(fichier: File): String {
    return try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(fichier.absolutePath)

        // A missing or non-numeric duration counts as 0 and shows as "00:00".
        val dureeMillisecondes = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L

        retriever.release()

        // 3_725_000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05". 125_000 ms has no hours and
        // shows as "02:05".
        val heures = dureeMillisecondes / 3_600_000
        val minutes = (dureeMillisecondes / 60_000) % 60
        val secondes = (dureeMillisecondes / 1_000) % 60

        if (heures > 0) {
            String.format(
                Locale.getDefault(),
                "%02d:%02d:%02d",
                heures,
                minutes,
                secondes
            )
        } else {
            String.format(
                Locale.getDefault(),
                "%02d:%02d",
                minutes,
                secondes
            )
        }
    } catch (_: Exception) {
        "00:00"
    }
}

private fun setMiseAJour(state: MutableState<InformationMiseAJour?>, value: InformationMiseAJour?) {
    state.value = value
}

private fun setIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setApplication(state: MutableState<EcranApplication>, value: EcranApplication) {
    state.value = value
}

private fun setParametres(state: MutableState<ParametresApp>, value: ParametresApp) {
    state.value = value
}

private fun setEtatVoix(state: MutableState<EtatDetectionVoix>, value: EtatDetectionVoix) {
    state.value = value
}

private fun setRecorder(state: MutableState<MediaRecorder?>, value: MediaRecorder?) {
    state.value = value
}

private fun setLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setDuration(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setPlayer(state: MutableState<MediaPlayer?>, value: MediaPlayer?) {
    state.value = value
}

private fun setNomFichier(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setFichier(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setFichierCourant(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setTitre(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNotes(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setListe(state: MutableState<List<EnregistrementInfo>>, value: List<EnregistrementInfo>) {
    state.value = value
}

private fun setRecherche(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFiltreListe(state: MutableState<FiltreListe>, value: FiltreListe) {
    state.value = value
}

private fun setDateDebut(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setDateFin(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setSelection(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setInfo(state: MutableState<EnregistrementInfo?>, value: EnregistrementInfo?) {
    state.value = value
}

private fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStatut(state: MutableState<String>, value: String) {
    state.value = value
}

private fun recorderDisposeEffect(
    autoAudioRecorder: AutoAudioRecorder,
    recorder: MutableState<MediaRecorder?>,
    player: MutableState<MediaPlayer?>,
    minuteur: MutableState<CountDownTimer?>,
    ecran: MutableState<EcranApplication>,
    enCours: MutableState<Boolean>,
    preparation: MutableState<Boolean>,
    enPause: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.onDispose {
    // Voice listening and the timer are stopped before the recorder is torn down.
    autoAudioRecorder.stopMonitoring()
    minuteur.value?.cancel()

    val recorderFinal = recorder.value

    // stop() is only attempted while a recording is in progress. Otherwise an existing recorder is
    // just released.
    if (enCours.value && recorderFinal != null) {
        try {
            // pause() and resume() only exist from API 24 (Android N), so a paused recording can
            // only be resumed there; it is resumed before stop().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && enPause.value) {
                recorderFinal.resume()
            }

            // stop() can throw, for example when almost nothing was recorded. The error is ignored
            // and finally still releases the recorder.
            recorderFinal.stop()
        } catch (_: Exception) {
        } finally {
            recorderFinal.release()
        }
    } else {
        recorderFinal?.release()
    }

    // After disposal every flag goes back to idle, the player is released and the screen returns
    // to the menu, whatever state it was left in.
    setRecorder(recorder, null)

    enCours.value = false
    preparation.value = false
    enPause.value = false

    player.value?.release()
    setPlayer(player, null)

    setApplication(ecran, EcranApplication.ENREGISTREUR)
}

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

private fun lireNiveauJauge(state: MutableState<Float>): Float = state.value

private fun ecrireNiveauJauge(state: MutableState<Float>, valeur: Float) {
    state.value = valeur
}

private fun lireBooleen4(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen4(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireEnPause(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireEnPause(state: MutableState<Boolean>, valeur: Boolean) {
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

private fun lireAfficherValidation(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireAfficherValidation(state: MutableState<Boolean>, valeur: Boolean) {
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

private fun lireDateDebutFiltre(state: MutableState<Long?>): Long? = state.value

private fun lireDateFinFiltre(state: MutableState<Long?>): Long? = state.value

internal fun lireEnsemble(state: MutableState<Set<String>>): Set<String> = state.value

private fun lireBooleen11(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireBooleen11(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireEnregistrement(state: MutableState<EnregistrementInfo?>): EnregistrementInfo? = state.value

private fun lireModeEdition(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireModeEdition(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun lireConfirmationSuppression(state: MutableState<Boolean>): Boolean = state.value

private fun ecrireConfirmationSuppression(state: MutableState<Boolean>, valeur: Boolean) {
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
            setTitre(state, resultats[0])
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
            setNotes(state, notes)
        }
    }
}

internal fun recevoirTitreModificationDicte(state: MutableState<String>, resultat: ActivityResult) {
    if (resultat.resultCode == Activity.RESULT_OK) {
        val resultats = resultat.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        if (!resultats.isNullOrEmpty()) {
            setTitre(state, resultats[0])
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
            setNotes(state, notes)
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
    setListe(enregistrements, liste)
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
    enregistrementEnCours: MutableState<Boolean>,
    ecran: MutableState<EcranApplication>,
    afficherValidation: MutableState<Boolean>,
    handler: Handler,
    niveauDb: MutableState<Float>,
    niveauJauge: MutableState<Float>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // The recorder and the running flag live in Ref boxes, so the monitoring thread and the
    // dispose callback created here share the same values after this function has returned.
    val audioRecord = Ref.ObjectRef<AudioRecord?>()
    val enCours = Ref.BooleanRef()
    // All five conditions must hold to open the micro; when any fails, nothing is opened, yet the
    // dispose callback below is still registered and finds no recorder to stop.
    if (lireEcouteMicro(ecouteMicro) && !lireParametres(parametres).modeAutomatique
        && !lireBooleen4(enregistrementEnCours)
        && lireEcran(ecran) == EcranApplication.ENREGISTREUR
        && !lireAfficherValidation(afficherValidation)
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
            Thread { recorderScreenMesurerNiveau(tailleTampon, enCours, audioRecord, handler, niveauDb, niveauJauge) }.start()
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

// Mesure le niveau d'entrée tant que la surveillance est active et le publie sur le thread principal.
private fun recorderScreenMesurerNiveau(
    bufferSize: Int,
    monitoringCommun: Ref.BooleanRef,
    recorderCommun: Ref.ObjectRef<AudioRecord?>,
    handler: Handler,
    dbCommun: MutableState<Float>,
    levelCommun: MutableState<Float>
) {
    val buffer = ShortArray(bufferSize)

    while (monitoringCommun.element) {

        // A read of zero or less, including when no recorder is set, skips the frame without
        // publishing anything.
        val read = recorderCommun.element?.read(buffer, 0, bufferSize) ?: 0

        if (read <= 0) {
            continue
        }

        var strength = 0.0

        for (i in 0 until read) {
            val sample = buffer[i].toDouble()
            strength += sample * sample
        }

        // read > 0 here, so the division is always defined.
        val rms = sqrt(strength / read)

        // Level in dBFS against Short.MAX_VALUE, clamped to [-60, 0]. For example, an RMS of
        // 3276.7 gives -20 dB. Silence is pinned to -60, and a full-scale -32768 run, which is
        // just above 0 dB, is clamped to 0.
        val db = if (rms > 0.0) {
            (20.0 * log10(rms / Short.MAX_VALUE.toDouble())).toFloat()
        } else {
            -60.0f
        }.coerceIn(-60.0f, 0.0f)

        // Maps -60..0 dB linearly onto 0..1. For example, -20 dB gives (40 / 60) ≈ 0.667. The
        // automatic monitoring callback uses the same mapping.
        val level = ((db + 60.0f) / 60.0f).coerceIn(0.0f, 1.0f)

        // State is written on the handler's thread. This loop blocks the thread that calls it
        // until the flag is cleared.
        handler.post {
            dbCommun.value = db
            levelCommun.value = level
        }
    }
}


private fun DisposableEffectScope.recorderScreenSurveillanceAutomatique(
    context: Context,
    recorder: AutoAudioRecorder,
    monitoringState: MutableState<Boolean>,
    paramsState: MutableState<ParametresApp>,
    ecranState: MutableState<EcranApplication>,
    autoStoppedState: MutableState<Boolean>,
    handler: Handler,
    dbState: MutableState<Float>,
    levelState: MutableState<Float>
): DisposableEffectResult {
    // Monitoring runs only when all four conditions hold. A manual stop sets autoStopped to true,
    // which keeps this effect from restarting monitoring.
    val isEnabled = monitoringState.value &&
            paramsState.value.modeAutomatique &&
            ecranState.value == EcranApplication.ENREGISTREUR &&
            !autoStoppedState.value

    if (isEnabled) {

        val device = obtenirDeviceAudio(
            context,
            paramsState.value.entreeAudioId
        )

        recorder.startMonitoring(
            paramsState.value.preEnregistrementSecondes,
            device
        ) { db ->

            handler.post {

                dbState.value = db

                levelState.value =
                    ((db + 60f) / 60f).coerceIn(0f, 1f)
            }
        }
    }

    // Monitoring is stopped on every dispose, even when this pass did not start it.
    return onDispose {
        recorder.stopMonitoring()
    }
}

internal fun recorderScreenArreterLecture(
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    currentFileState: MutableState<String>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>
) {
    // Stop and release are guarded separately so that release still runs when stop throws. The
    // state is reset in every case.
    try {
        playerState.value?.stop()
    } catch (_: Exception) {}
    try {
        playerState.value?.release()
    } catch (_: Exception) {}
    playerState.value = null
    isPlayingState.value = false
    isPausedState.value = false
    currentFileState.value = ""
    positionState.value = 0L
    durationState.value = 0L
}

private fun recorderScreenFormaterTempsLecture(millis: Long): String {
    // Negative input shows as 00:00. For example, 3 725 000 ms gives "01:02:05", and 65 000 ms
    // gives "01:05".
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) {
        String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.getDefault(), "%02d:%02d", m, s)
    }
}

private fun recorderScreenLireFichier(
    currentFileState: MutableState<String>,
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    file: File
) {
    // Same file with a live player: toggle between pause and play instead of reopening. Any
    // failure resets playback completely.
    if (currentFileState.value == file.absolutePath && playerState.value != null) {
        try {
            if (playerState.value?.isPlaying == true) {
                playerState.value?.pause()
                isPlayingState.value = false
                isPausedState.value = true
            } else {
                playerState.value?.start()
                isPlayingState.value = true
                isPausedState.value = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            recorderScreenArreterLecture(playerState, isPlayingState, isPausedState, currentFileState, positionState, durationState)
        }
        return
    }

    try {
        recorderScreenArreterLecture(playerState, isPlayingState, isPausedState, currentFileState, positionState, durationState)
        val player = MediaPlayer()
        player.setDataSource(file.absolutePath)
        // prepare() is synchronous. The duration is only valid after it returns.
        player.prepare()
        durationState.value = player.duration.toLong()
        positionState.value = 0L
        // On completion, the position is pinned to the duration so progress shows the end, then
        // the player is released and dropped from state.
        player.setOnCompletionListener {
            positionState.value = durationState.value
            it.release()
            playerState.value = null
            currentFileState.value = ""
            isPlayingState.value = false
            isPausedState.value = false
        }
        player.start()
        playerState.value = player
        currentFileState.value = file.absolutePath
        isPlayingState.value = true
        isPausedState.value = false

    } catch (e: Exception) {
        e.printStackTrace()
        recorderScreenArreterLecture(playerState, isPlayingState, isPausedState, currentFileState, positionState, durationState)
    }
}

private fun recorderScreenDeplacerLecture(
    playerState: MutableState<MediaPlayer?>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    offsetMs: Long
) {
    // Without a player, seeking does nothing.
    val player = playerState.value ?: return

    // The seek target is computed from the tracked position, not the player's, and clamped to [0,
    // duration]. For example, 5000 - 10000 gives 0.
    val currentPosition = positionState.value + offsetMs

    val newPosition = currentPosition
        .coerceIn(0L, durationState.value)

    try {
        player.seekTo(newPosition.toInt())
        // The position is updated only if seekTo did not throw.
        positionState.value = newPosition
    } catch (_: Exception) {
    }
}

private fun recorderScreenPartagerFichier(
    context: Context,
    file: File,
    title: String
) {
    try {
        // Le titre fourni sert de nom au fichier partagé
        val baseFileName = if (title.isNotBlank()) title.trim() else "Enregistrement"
        // Characters that are invalid in file names become '_'. For example, "a/b:c" gives
        // "a_b_c".
        val finalFileName = baseFileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val shareDir = File(context.cacheDir, "partage")
        if (!shareDir.exists()) shareDir.mkdirs()
        // The share folder is emptied on every share, so it holds only the latest copy.
        shareDir.listFiles()?.forEach { it.delete() }
        // A source file without an extension is shared as .m4a.
        val extension = file.extension.lowercase().ifBlank { "m4a" }
        val shareFile = File(shareDir, "$finalFileName.$extension")

        file.copyTo(shareFile, overwrite = true)
        // The authority must match the FileProvider declared as packageName + ".fileprovider",
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            shareFile
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // Anything not ending in .wav is declared as audio/mp4.
            type = if (file.extension.equals("wav", ignoreCase = true)) {
                "audio/wav"
            } else {
                "audio/mp4"
            }
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "Titre : $finalFileName")

            putExtra(Intent.EXTRA_TITLE, "$finalFileName.${file.extension.lowercase()}")
            // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
            // read the URI.
            clipData = ClipData.newRawUri(
                "$finalFileName.${file.extension.lowercase()}",
                uri
            )

            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(Intent.createChooser(shareIntent, "Partager l'enregistrement"))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenDemarrerEnregistrement(
    dir: File,
    context: Context,
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    currentFileState: MutableState<String>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    paramsState: MutableState<ParametresApp>,
    recorderState: MutableState<MediaRecorder?>,
    currentFileRecordState: MutableState<File?>,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    sessionStartMsState: MutableState<Long>,
    hasValidSessionState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>
) {
    try {
        recorderScreenArreterLecture(playerState,
            isPlayingState,
            isPausedState,
            currentFileState,
            positionState,
            durationState)

        // The name is unique only to the second. Two starts within the same second target the same
        // file.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
        val outputFile = File(dir, "Enregistrement_$timestamp.m4a")

        // MediaRecorder requires this order: source, then output format, then encoder and its
        // settings, then the output file, prepare and start. Any call out of order throws.
        val recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            // setPreferredDevice exists only from API 28. Below that, the default input is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val device = obtenirDeviceAudio(
                    context,
                    paramsState.value.entreeAudioId
                )
                if (device != null) {
                    setPreferredDevice(device)
                }
            }
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(128000)
            setOutputFile(outputFile.absolutePath)
            prepare()
            start()
        }

        // State is published only after start succeeds. On an exception, only the stopped playback
        // has changed.
        recorderState.value = recorder
        currentFileRecordState.value = outputFile

        elapsedMsState.value = 0L
        pausedOffsetMsState.value = 0L
        sessionStartMsState.value = System.currentTimeMillis()

        // A new session always starts as not yet valid.
        hasValidSessionState.value = false
        isPausedRecordingState.value = false
        isRecordingState.value = true

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenDemarrerEnregistrementAutomatique(
    dir: File,
    recorder: AutoAudioRecorder,
    playerState: MutableState<MediaPlayer?>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    currentFileState: MutableState<String>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    currentFileRecordState: MutableState<File?>,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    sessionStartMsState: MutableState<Long>,
    isPausedRecordingState: MutableState<Boolean>,
    hasValidSessionState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>
) {
    try {
        recorderScreenArreterLecture(playerState,
            isPlayingState,
            isPausedState,
            currentFileState,
            positionState,
            durationState)

        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
        val outputFile = File(dir, "Enregistrement_$timestamp.wav")
        // If the automatic recorder refuses to start, the state stays unchanged, apart from the
        // playback that was already stopped.
        val ok = recorder.startRecording(outputFile)
        if (!ok) return

        currentFileRecordState.value = outputFile
        elapsedMsState.value = 0L
        pausedOffsetMsState.value = 0L
        sessionStartMsState.value = System.currentTimeMillis()

        isPausedRecordingState.value = false
        hasValidSessionState.value = false
        isRecordingState.value = true

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenMettreEnPause(
    recorder: AutoAudioRecorder,
    paramsState: MutableState<ParametresApp>,
    isAutoRecordingState: MutableState<Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    hasValidSessionState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>
) {
    try {
        if (paramsState.value.modeAutomatique) {

            // In automatic mode, the recorder is paused only while an automatic recording is
            // active, but the pause state below is set either way.
            if (isAutoRecordingState.value) {

                recorder.pauseRecording()
            }

        } else {

            recorderState.value?.pause()
        }

        // The time elapsed so far is kept as the offset, because resuming restarts sessionStart
        // from the current clock.
        pausedOffsetMsState.value = elapsedMsState.value
        hasValidSessionState.value = false
        isPausedRecordingState.value = true

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenReprendre(
    recorder: AutoAudioRecorder,
    paramsState: MutableState<ParametresApp>,
    isAutoRecordingState: MutableState<Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    sessionStartMsState: MutableState<Long>,
    isPausedRecordingState: MutableState<Boolean>
) {
    try {
        if (paramsState.value.modeAutomatique) {

            // When no automatic recording is active, resuming only discards the pre-roll buffer.
            if (isAutoRecordingState.value) {

                recorder.resumeRecording()

            } else {

                // Vider le pré-enregistrement.
                recorder.clearPreRoll()
            }

        } else {

            recorderState.value?.resume()
        }

        sessionStartMsState.value = System.currentTimeMillis()

        isPausedRecordingState.value = false

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun recorderScreenTerminerEnregistrement(
    recorder: AutoAudioRecorder,
    paramsState: MutableState<ParametresApp>,
    autoRecordingActiveState: MutableState<Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    isRecordingState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>,
    hasValidSessionState: MutableState<Boolean>,
    dbLevelState: MutableState<Float>,
    normalizedLevelState: MutableState<Float>,
    dbLabelState: MutableState<String>,
    elapsedMsLabelState: MutableState<String>,
    autoStoppedState: MutableState<Boolean>
) {
    if (paramsState.value.modeAutomatique) {
        autoRecordingActiveState.value = false
    }
    if (paramsState.value.modeAutomatique) {

        try {
            recorder.stopRecording()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    } else {

        try {
            recorderState.value?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Release is attempted even when stop has thrown, then the reference is dropped.
        try {
            recorderState.value?.release()
        } catch (_: Exception) {
        }

        recorderState.value = null
    }

    isRecordingState.value = false
    isPausedRecordingState.value = false
    hasValidSessionState.value = false
    dbLevelState.value = -60f
    normalizedLevelState.value = 0f
    dbLabelState.value = ""
    elapsedMsLabelState.value = ""
    // Setting this blocks automatic monitoring until the automatic termination path resets it to
    // false.
    autoStoppedState.value = true
}

private fun recorderScreenTerminerEnregistrementAutomatique(
    recorder: AutoAudioRecorder,
    cancel: Boolean,
    autoRecordingActiveState: MutableState<Boolean>,
    autoStoppedState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>,
    isPausedRecordingState: MutableState<Boolean>,
    hasValidSessionState: MutableState<Boolean>,
    dbLevelState: MutableState<Float>,
    normalizedLevelState: MutableState<Float>,
    sessionElapsedMsState: MutableLongState,
    elapsedMsState: MutableState<Long>,
    pausedOffsetMsState: MutableState<Long>,
    sessionStartMsState: MutableLongState,
    currentFileRecordState: MutableState<File?>,
    lastRecordedFileState: MutableState<File?>,
    dbLabelState: MutableState<String>,
    elapsedMsLabelState: MutableState<String>,
    dir: File,
    context: Context,
    listState: MutableState<List<EnregistrementInfo>>
) {
    // Stop only if an automatic session is active and auto mode was not stopped.
    if (!autoRecordingActiveState.value || autoStoppedState.value) return

    // finalFile is null when stopRecording throws, and also whenever it returns null.
    val finalFile = try {
        recorder.stopRecording()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    isRecordingState.value = false
    isPausedRecordingState.value = false
    hasValidSessionState.value = false

    dbLevelState.value = -60f
    normalizedLevelState.value = 0f

    // Accumulate the completed session duration unless cancelled or no file was produced.
    if (!cancel && finalFile != null) {
        // sessionElapsedMs accumulates across sessions. A cancelled or failed session adds
        // nothing, but the per-session counters are reset in every case.
        sessionElapsedMsState.value += elapsedMsState.value
    }

        elapsedMsState.value = 0L
        pausedOffsetMsState.value = 0L
        sessionStartMsState.value = 0L

    // Without a final file, the partial output is deleted. This must happen before
    // currentFileRecord is cleared below.
    if (finalFile == null) {
        try {
            currentFileRecordState.value?.delete()
        } catch (_: Exception) {}
        lastRecordedFileState.value = null
    } else {
        lastRecordedFileState.value = finalFile
    }
    currentFileRecordState.value = null

    dbLabelState.value = ""
    elapsedMsLabelState.value = ""

    // Rearms automatic monitoring after an automatic session ends, unlike the manual stop, which
    // leaves it blocked.
    autoStoppedState.value = false

    // Actualiser la liste des enregistrements
    actualiserListe(dir, currentFileRecordState, context, listState)
}

@Composable
fun dismissInformationButton(state: MutableState<InformationMiseAJour?>) {
    // Setting the state to null dismisses the update information.
    TextButton(onClick = { setMiseAJour(state, null) }) {
        Text("OK")
    }
}

@Composable
fun versionCardContent(onClick: () -> Unit, essais: MutableIntState, silence: MutableState<Boolean>, autoActif: MutableState<Boolean>, enregistrement: MutableState<Boolean>) {
    Column(Modifier.padding(12.dp)) {
        Text("Version d'essai", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("${lireEtatEntier(essais)} essai(s) restant(s) aujourd'hui", fontSize = 14.sp)
        Text("3 minutes maximum par essai", fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))

        // Buying is blocked while silence, automatic mode or a recording is active, so the session
        // in progress is not interrupted.
        val boutonActif = !lireBooleen6(silence) && !lireBooleen3(autoActif) && !lireBooleen4(enregistrement)

        Button(
            onClick  = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled  = boutonActif,
        ) { Text("🔑 Version complète") }
    }
}

@Composable
fun descriptionContent(iconeEtat: String, titreEtat: String, descriptionEtat: String, parametres: MutableState<ParametresApp>) {
    Column(Modifier.padding(12.dp)) {
        Text("$iconeEtat  $titreEtat", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(descriptionEtat, fontSize = 13.sp)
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

fun barreDeNiveau(state: MutableState<Float>): Float {
    return lireNiveauJauge(state)
}

@Composable
fun RowScope.boutonEnregistrerContenu(parametres: MutableState<ParametresApp>, autoActif: MutableState<Boolean>) {
    Text(
        when {
            lireParametres(parametres).modeAutomatique ->
                if (lireBooleen3(autoActif)) "■ Arrêter automatique" else "▶ Démarrer automatique"
            else -> "● Enregistrer"
        },
        fontSize = 20.sp
    )
}

// Starts or stops recording; without the full version, each start uses up one trial.
fun onEnregistrerClick(detector: VoiceDetector, context: Context, sansLimite: Boolean, manager: EssaiManager, parametres: MutableState<ParametresApp>, autoActif: MutableState<Boolean>, silence: MutableState<Boolean>, recorder: AutoAudioRecorder, enPause: MutableState<MediaRecorder?>, enCours: MutableState<Boolean>, etatVoix: MutableState<Boolean>, titreSauve: MutableState<Float>, notesSauves: MutableState<Float>, titre: MutableState<String>, notes: MutableState<String>, titreCharge: MutableState<Boolean>, etatDetection: MutableState<EtatDetectionVoix>, fichierCourant: MutableState<File?>, fichierEnregistre: MutableState<File?>, essais: MutableIntState, dureeSilence: MutableLongState, dureePause: MutableLongState, dureeVoix: MutableState<Long>, dureeTotale: MutableState<Long>, dialogueEssaiEpuise: MutableState<Boolean>, file: File, horodatage: MutableState<MediaPlayer?>, tailleFichier: MutableState<Boolean>, niveauMax: MutableState<Boolean>, seuilAtteint: MutableState<String>, enregistrementPret: MutableState<Long>, erreur: MutableState<Long>, dernierEssai: MutableState<Long>) {
    when {
        lireParametres(parametres).modeAutomatique -> {
            if (lireBooleen3(autoActif)) {
                ecrireBooleen3(autoActif, false)
                // Stopping while silence is set goes through terminerEnregistrement. Otherwise the
                // detector is only reset to waiting, and the last file is reopened for editing.
                if (lireBooleen6(silence)) {
                    recorderScreenTerminerEnregistrement(recorder, parametres, autoActif, enPause, silence, enCours, etatVoix, titreSauve, notesSauves, titre, notes, titreCharge)
                } else {
                    detector.reinitialiser()
                    setEtatVoix(etatDetection, EtatDetectionVoix.EN_ATTENTE)
                    // Reopen the last recorded file so its title and notes can be edited
                    lireFichier(fichierCourant)?.let { f ->
                        if (f.exists()) {
                            // The file being edited becomes the recorded file only if it still
                            // exists on disk.
                            setFichierCourant(fichierEnregistre, f)
                            setTitre(titre, obtenirTitre(context, f))
                            setNotes(notes, obtenirNotes(context, f))
                            ecrireBooleen10(titreCharge, true)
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
                    setIntValue(essais,manager.nombreEssaisRestants())
                    // Zero every counter before activating so a new automatic session never
                    // inherits the totals of the previous one.
                    setLongValue(dureeSilence, 0L)
                    setDuration(dureePause, 0L)
                    ecrireLong1(dureeVoix, 0L)
                    ecrireLong3(dureeTotale, 0L)
                    detector.reinitialiser()
                    setEtatVoix(etatDetection, EtatDetectionVoix.EN_ATTENTE)
                    ecrireBooleen3(autoActif, true)
                } else {
                    ecrireBooleen1(dialogueEssaiEpuise, true)
                }
            }
        }
        sansLimite -> recorderScreenDemarrerEnregistrement(file, context, horodatage, tailleFichier, niveauMax, seuilAtteint, enregistrementPret, erreur, parametres, enPause, fichierEnregistre, dureeVoix, dureeTotale, dernierEssai, etatVoix, enCours, silence)
        // This condition consumes a trial as it is tested. It is reached only outside automatic
        // mode and without sansLimite; when it returns false, the exhausted-trials dialog opens
        // instead.
        manager.consommerEssai() -> {
            setIntValue(essais,manager.nombreEssaisRestants())
            recorderScreenDemarrerEnregistrement(file, context, horodatage, tailleFichier, niveauMax, seuilAtteint, enregistrementPret, erreur, parametres, enPause, fichierEnregistre, dureeVoix, dureeTotale, dernierEssai, etatVoix, enCours, silence)
        }
        else -> ecrireBooleen1(dialogueEssaiEpuise, true)
    }
}

fun onPauseClick(detector: VoiceDetector, enPause: MutableState<Boolean>, recorder: AutoAudioRecorder, parametres: MutableState<ParametresApp>, enregistrementAutomatique: MutableState<Boolean>, mediaRecorder: MutableState<MediaRecorder?>, debutChrono: MutableState<Long>, etatVoix: MutableState<EtatDetectionVoix>, tempsEcoule: MutableState<Long>, tempsAvantPause: MutableState<Long>, sessionValide: MutableState<Boolean>) {
    if (lireEnPause(enPause)) {
        // The recorder resumes before the detector, so detection restarts only once audio is
        // flowing again.
        recorderScreenReprendre(recorder, parametres, enregistrementAutomatique, mediaRecorder, debutChrono, enPause)
        if (lireParametres(parametres).modeAutomatique) {
            detector.reprendre()
            // On resume the state is read back from the detector rather than forced, since the
            // detector decides which state it resumes into. On pause, PAUSE is set directly.
            setEtatVoix(etatVoix, detector.getEtat())
        }
    } else {
        recorderScreenMettreEnPause(recorder, parametres, enregistrementAutomatique, mediaRecorder, tempsEcoule, tempsAvantPause, sessionValide, enPause)
        if (lireParametres(parametres).modeAutomatique) {
            detector.mettreEnPause()
            setEtatVoix(etatVoix, EtatDetectionVoix.PAUSE)
        }
    }
}

@Composable
private fun RecorderScreenForm(
    dictationTitreLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    dictationNotesLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    titreInput: MutableState<String>,
    notesInput: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = lireTitre(titreInput),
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
            value = lireNotes(notesInput),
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
    dossier: File,
    fichierSelectionne: MutableState<File?>,
    titreSaisi: MutableState<String>,
    notesSaisies: MutableState<String>,
    fichierLecture: MutableState<File?>,
    nouvelEnregistrement: MutableState<Boolean>,
    duree: MutableState<Long>,
    enregistrements: MutableState<List<EnregistrementInfo>>,
) {
    // Unlike SUPPRIMER, this button does not close the form itself. validerNouvelEnregistrement
    // clears the selected file and the new-recording flag.
    TextButton(onClick = {
        validerNouvelEnregistrement(
            context, fichierSelectionne, titreSaisi, notesSaisies,
            fichierLecture, nouvelEnregistrement, duree, dossier, enregistrements,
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
    dossier: File,
    formVisible: MutableState<Boolean>,
    fichierSelectionne: MutableState<File?>,
    fichierLecture: MutableState<File?>,
    nouvelEnregistrement: MutableState<Boolean>,
    duree: MutableState<Long>,
    enregistrements: MutableState<List<EnregistrementInfo>>,
) {
    // The form is hidden before the deletion call, so it closes whatever that call then does with
    // the file, the new-recording state and the list.
    TextButton(onClick = {
        closeForm(formVisible)
        supprimerNouvelEnregistrement(context, fichierSelectionne, fichierLecture, nouvelEnregistrement, duree, dossier, enregistrements)
    }) { Text("SUPPRIMER", color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun AnnulerButton(formVisible: MutableState<Boolean>) {
    // Cancelling only hides the form. The typed title and notes and the selected file are left as
    // they are.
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
