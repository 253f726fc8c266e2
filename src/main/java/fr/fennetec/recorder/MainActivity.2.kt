package fr.fennetec.recorder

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
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    var parametres by remember { mutableStateOf(chargerParametres(context)) }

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
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var lectureEnCours by remember { mutableStateOf(false) }
    var fichierLecture by remember { mutableStateOf("") }
    var lectureEnPause by remember { mutableStateOf(false) }
    var positionLectureMs by remember { mutableStateOf(0L) }
    var dureeLectureMs by remember { mutableStateOf(0L) }
    var fichierEnAttente by remember { mutableStateOf<File?>(null) }
    var dernierFichierAutomatique by remember { mutableStateOf<File?>(null) }
    var afficherValidation by remember { mutableStateOf(false) }
    var afficherConfirmationAbandon by remember { mutableStateOf(false) }
    var titreNouveau by remember { mutableStateOf("") }
    var notesNouvelles by remember { mutableStateOf("") }
    var listeEnregistrements by remember { mutableStateOf<List<EnregistrementInfo>>(emptyList()) }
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
        listeEnregistrements = dossierEnregistrements.listFiles()
            ?.filter { it.isFile && it != fichierEnAttente }
            ?.sortedByDescending { it.lastModified() }
            ?.map { chargerInfoEnregistrement(context, it) }
            ?: emptyList()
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

    fun nouveauFichierEnregistrement(): File {
        // Names have one-second resolution in the default locale, in the form
        // Enregistrement_yyyyMMdd_HHmmss.m4a.
        val horodatage = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        return File(dossierEnregistrements, "Enregistrement_$horodatage.m4a")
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
        val fichier = nouveauFichierEnregistrement()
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
                context,
                parametres.entreeAudioId,
                parametres.preEnregistrementSecondes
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
            etatAutomatique = voiceDetector.etat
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
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(information.urlTelechargement)))
                    } catch (e: Exception) {
                    }
                }) { Text("T\u00e9l\u00e9charger") }
            },
            dismissButton = {
                TextButton(onClick = { nouvelleVersion = null }) { Text("Plus tard") }
            },
            title = { Text("Mise \u00e0 jour disponible") },
            text = { Text("La version ${information.versionName} est disponible.") }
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
                            val fichier = nouveauFichierEnregistrement()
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
                    fichierEnAttente?.let { sauvegarderInfoEnregistrement(context, it, titreNouveau, notesNouvelles) }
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
            onDismissRequest = { enregistrementSelectionne = null },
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
                        sauvegarderInfoEnregistrement(context, it.fichier, titreModification, notesModification)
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
                sauvegarderParametres(context, nouveauxParametres)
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
