/*
 * Robolectric UI tests for recording, browsing, playing, sharing, editing, deleting, dictating and
 * settings, with EnregistreurFictif standing in for MediaRecorder. Recordings live in a folder
 * under the app's external Music directory. Each file's title and notes are stored in the
 * "informations_enregistrements" preferences under its absolute path plus "_titre" or "_notes",
 * and infos reads them back by path prefix. The rule chain grants the microphone and clears the
 * shadow's recorded input before the activity starts. fichier builds sample files whose
 * modification time and registered duration drive list order, date filters and playback.
 */
package fr.fennetec.recorder

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** Robolectric's recorder, plus what a real one does: prepare() creates the output file, the input is accepted, the level is -20 dB. */
@Implements(MediaRecorder::class)
class EnregistreurFictif : ShadowMediaRecorder() {
    /**
     * Static because Robolectric creates the shadow instance; tests read the last output path, the
     * chosen input id and the pause flag from here.
     */
    companion object { var sortie: String? = null; var entree: Int? = null; var enPause = false }
    /**
     * Creates the output file so later existence and deletion checks see a real file.
     */
    @Implementation override fun prepare() { super.prepare(); sortie = outputPath; File(outputPath).createNewFile() }
    /**
     * Records the requested input device id and reports it as accepted.
     */
    @Implementation protected fun native_setInputDevice(id: Int): Boolean { entree = id; return true }
    @Implementation protected fun getMaxAmplitude() = 3276
    /**
     * Only flags are toggled, and the manual test checks them around Pause and Reprendre.
     */
    @Implementation protected fun pause() { enPause = true }
    @Implementation protected fun resume() { enPause = false }
}

// Height only: a window wider than 320dp makes Robolectric loop on dialogs with text fields.
@RunWith(AndroidJUnit4::class)
@Config(shadows = [EnregistreurFictif::class], qualifiers = "h1500dp")
class RecorderTest {
    /**
     * Not a rule on its own: the chain wraps it so the setup runs before the activity is launched.
     */
    private val regle = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val chaine: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                // Clears the input left by a previous test, so the input check only sees this
                // test's choice.
                EnregistreurFictif.entree = null
                base.evaluate()
            }
        }
    }.around(regle)

    private val dossier get() = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "FenneTecRecorder")
    private fun n(t: String) = regle.onNodeWithText(t)
    private fun clic(t: String) = n(t).performClick()
    /**
     * Limits matching to dialogs, because texts such as "Titre" or "Supprimer" also appear on the
     * screen behind.
     */
    private fun dlg(t: String) = regle.onNode(hasText(t) and hasAnyAncestor(isDialog()))
    /**
     * The confirmation dialog opens on top, so its "Supprimer" is the last matching node.
     */
    private fun confirmer() = regle.onAllNodesWithText("Supprimer").onLast().performClick()
    /**
     * Returns every preference stored for the file; an empty map means its title and notes were
     * removed.
     */
    private fun infos(f: File) = app.getSharedPreferences("informations_enregistrements", 0).all.filterKeys { it.startsWith(f.absolutePath) }
    /**
     * Picks the first text containing "00:0", i.e. the running timer while it is under ten
     * minutes, and returns its string.
     */
    private fun chrono() = regle.onNode(hasText("00:0", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
    /**
     * The timer follows real time, so the thread sleeps, then the Compose clock advances 400 ms to
     * recompose.
     */
    private fun attendre(ms: Long) { Thread.sleep(ms); regle.mainClock.advanceTimeBy(400) }

    /**
     * Creates a small placeholder file, sets its modification time from the name's date, stores
     * its title and notes, and registers its duration with both media shadows; 65000 ms shows as
     * "01:05".
     */
    private fun fichier(date: String, titre: String = "", notes: String = "", ext: String = "m4a", dureeMs: Int = 0): File {
        dossier.mkdirs()
        val f = File(dossier, "Enregistrement_$date.$ext").apply { writeText("audio") }
        f.setLastModified(SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).parse(date)!!.time)
        enregistrerTitre(app, f, titre)
        enregistrerNotes(app, f, notes)
        ShadowMediaMetadataRetriever.addMetadata(f.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "$dureeMs")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(dureeMs, 0))
        return f
    }

    // Robolectric's builder makes outputs with id 0: make it an input of this type, id and product name.
    private fun entree(type: Int, id: Int, nom: String): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().build().also {
        // Changes the built device's port fields through reflection: source role, input type code,
        // product name and handle id.
        val port = ReflectionHelpers.getField<Any>(it, "mPort")
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
        ReflectionHelpers.setField(port, "mName", nom)
        // The id the app matches against ParametresApp.entreeAudioId, e.g. 7 for the USB input.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    }

    /**
     * Two inputs: the built-in microphone with id 1 and a USB microphone with id 7.
     */
    private fun entrees() = shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(
        listOf(entree(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Interne"), entree(AudioDeviceInfo.TYPE_USB_DEVICE, 7, "Rode")))

    // Espresso's back does not wait for Compose to enable the BackHandler after a click.
    private fun retour() { regle.waitForIdle(); Espresso.pressBack() }
    private fun essai() = clic("Continuer en mode essai")

    @Test
    fun enregistrementManuel() {
        entrees()
        // Saved before the activity starts, so the recording should be routed to input 7.
        enregistrerParametres(app, ParametresApp(entreeAudioId = 7))
        essai()
        clic("Démarrer l'enregistrement")
        val f = File(EnregistreurFictif.sortie!!)
        assertEquals(dossier, f.parentFile)
        assertTrue(f.name, f.name.matches(Regex("Enregistrement_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.m4a")))
        assertEquals(7, EnregistreurFictif.entree)
        // Starting a recording uses one of the three daily trials.
        n("Essais restants : 2").assertExists()
        // Waits just over a second so the timer has moved past 00:00:00.
        attendre(1100)
        assertNotEquals("00:00:00", chrono())
        n("-20 dB").assertExists()
        clic("Pause")
        // While paused, the timer must not change over the next second.
        val fige = chrono()
        attendre(1100)
        assertEquals(fige, chrono())
        assertTrue(EnregistreurFictif.enPause)
        clic("Reprendre")
        assertFalse(EnregistreurFictif.enPause)
        clic("Arrêter")
        dlg("Enregistrement terminé").assertExists()
        dlg("Titre").performTextInput("Réunion")
        dlg("Notes").performTextInput("Budget")
        clic("Enregistrer")
        // The dialog stores exactly two keys for the file: its title and its notes.
        assertEquals(mapOf("${f.absolutePath}_titre" to "Réunion", "${f.absolutePath}_notes" to "Budget"), infos(f))
        clic("Mes enregistrements")
        n("Réunion").assertExists()
        clic("Retour")
        clic("Démarrer l'enregistrement")
        val g = File(EnregistreurFictif.sortie!!)
        clic("Arrêter")
        // A stale title is written after stopping; deleting must remove it too, so no key is left
        // for that path.
        enregistrerTitre(app, g, "ancien") // a title left by an earlier file of that name
        dlg("Titre").performTextInput("Brouillon")
        clic("Supprimer")
        dlg("Supprimer l'enregistrement").assertExists()
        confirmer()
        n("Enregistrement terminé").assertDoesNotExist()
        assertFalse(g.exists())
        assertTrue(infos(g).isEmpty())
        // Deleting the second recording must not touch the first.
        assertTrue(f.exists())
    }

    @Test
    fun liste() {
        essai()
        fichier("2024-03-01_10-00-00", titre = "Réunion budget")
        fichier("2024-03-05_00-00-00", notes = "appel client")
        fichier("2024-03-06_00-00-00", titre = "Concert", notes = "piano", ext = "wav")
        clic("Mes enregistrements")
        // Compares vertical positions: the list runs newest first, March 6, then March 5, then
        // March 1.
        val haut = { t: String -> n(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(haut("Concert") < haut("Enregistrement_2024-03-05_00-00-00.m4a"))
        assertTrue(haut("Enregistrement_2024-03-05_00-00-00.m4a") < haut("Réunion budget"))
        // Counts how many of the three sample rows are shown.
        val visibles = { regle.onAllNodes(hasText("Enregistrement_2024-03-05_00-00-00.m4a") or hasText("Concert") or hasText("Réunion budget")).fetchSemanticsNodes().size }
        // Search matches notes, titles without regard to case, and the dd/MM/yyyy date, one row
        // per query.
        for ((recherche, attendu) in listOf("client" to "Enregistrement_2024-03-05_00-00-00.m4a", "BUDGET" to "Réunion budget", "06/03/2024" to "Concert")) {
            n("Rechercher").performTextReplacement(recherche)
            n(attendu).assertExists()
            assertEquals(recherche, 1, visibles())
        }
        n("Rechercher").performTextReplacement("zzz")
        n("Aucun enregistrement").assertExists()
        n("Rechercher").performTextClearance()
        clic("Avec titre")
        assertEquals(2, visibles())
        n("Enregistrement_2024-03-05_00-00-00.m4a").assertDoesNotExist()
        clic("Sans titre")
        assertEquals(1, visibles())
        n("Enregistrement_2024-03-05_00-00-00.m4a").assertExists()
        clic("Tous")
        assertEquals(3, visibles())
        // Du = Au = 05/03: the file at 05/03 00:00 is kept (both ends included), the one at 06/03 00:00 is not.
        for (bouton in listOf("Du ...", "Au ...")) {
            clic(bouton)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            regle.waitForIdle()
        }
        n("Du 05/03/2024").assertExists()
        n("Au 05/03/2024").assertExists()
        assertEquals(1, visibles())
        n("Enregistrement_2024-03-05_00-00-00.m4a").assertExists()
        clic("Effacer")
        n("Du ...").assertExists()
        assertEquals(3, visibles())
    }

    @Test
    fun details() {
        essai()
        // The slash in the title shows up as an underscore in the shared file name, "Cours
        // 1_2.m4a", with its extension kept.
        val f = fichier("2024-03-01_10-00-00", titre = "Cours 1/2", notes = "Chapitre trois", dureeMs = 65000)
        clic("Mes enregistrements")
        clic("Cours 1/2")
        dlg("01/03/2024 à 10:00").assertExists()
        dlg("Durée : 01:05").assertExists()
        dlg("Chapitre trois").assertExists()
        dlg("Lire").performClick()
        dlg("00:00 / 01:05").assertExists()
        dlg("Pause").assertExists()
        // The slider's value is in milliseconds: 30000 shows as 00:30.
        regle.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30000f) }
        dlg("00:30 / 01:05").assertExists()
        dlg("↶ 3 s").performClick()
        dlg("00:27 / 01:05").assertExists()
        dlg("3 s ↷").performClick()
        dlg("00:30 / 01:05").assertExists()
        regle.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
        dlg("↶ 3 s").performClick()
        dlg("00:00 / 01:05").assertExists() // 1 s - 3 s stops at 0
        dlg("Pause").performClick()
        dlg("Lire").assertExists()
        dlg("↗ Partager").performClick()
        val choix = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        val envoi = choix.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envoi.action)
        val uri = envoi.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("fr.fennetec.recorder.fileprovider", uri.authority)
        assertEquals("Cours 1_2.m4a", uri.lastPathSegment)
        clic("Fermer")
        dlg("Durée : 01:05").assertDoesNotExist()
        clic("Cours 1/2")
        dlg("Lire").assertExists()
        // Reopening shows no position until Lire is pressed again, so playback state is not kept
        // after Fermer.
        dlg("00:00 / 01:05").assertDoesNotExist()
        dlg("Modifier").performClick()
        dlg("Modifier l'enregistrement").assertExists()
        // The edit dialog opens prefilled with the stored title and notes.
        dlg("Titre").assert(hasText("Cours 1/2")).performTextReplacement("Cours 2")
        dlg("Notes").assert(hasText("Chapitre trois")).performTextReplacement("Chapitre quatre")
        clic("Enregistrer")
        assertEquals(mapOf("${f.absolutePath}_titre" to "Cours 2", "${f.absolutePath}_notes" to "Chapitre quatre"), infos(f))
        clic("Cours 2")
        dlg("Chapitre quatre").assertExists()
        dlg("Supprimer").performClick()
        confirmer()
        assertFalse(f.exists())
        assertTrue(infos(f).isEmpty())
        n("Aucun enregistrement").assertExists()
    }

    @Test
    fun suppressionSelection() {
        essai()
        val a = fichier("2024-03-01_10-00-00", titre = "A", notes = "na")
        val b = fichier("2024-03-02_10-00-00", titre = "B", notes = "nb")
        val c = fichier("2024-03-03_10-00-00", titre = "C", notes = "nc")
        clic("Mes enregistrements")
        // Each card's checkbox is found through the card's title text.
        for (t in listOf("A", "C")) regle.onNode(isToggleable() and hasAnyAncestor(hasText(t))).performClick()
        clic("Supprimer la sélection (2)")
        dlg("Supprimer 2 enregistrement(s) ?").assertExists()
        confirmer()
        assertFalse(a.exists() || c.exists())
        assertTrue(infos(a).isEmpty() && infos(c).isEmpty())
        assertTrue(b.exists())
        // The kept file still has both its title and its notes keys.
        assertEquals(2, infos(b).size)
        n("B").assertExists()
        n("A").assertDoesNotExist()
        n("Supprimer la sélection (2)").assertDoesNotExist()
    }

    /**
     * Index 0 is the title field's microphone and 1 the notes field's. A cancel still carries a
     * result list, which the app must ignore; only the first alternative is used.
     */
    private fun dicter(micro: Int, texte: String?) {
        regle.onAllNodes(hasText("🎙") and hasAnyAncestor(isDialog()))[micro].performClick()
        val activite = shadowOf(regle.activity)
        val demande = activite.nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, demande.action)
        activite.receiveResult(demande, if (texte == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(texte ?: "ignoré", "autre")))
        regle.waitForIdle()
    }

    @Test
    fun dictee() {
        essai()
        clic("Démarrer l'enregistrement")
        val f = File(EnregistreurFictif.sortie!!)
        clic("Arrêter")
        dlg("Titre").performTextInput("Brouillon")
        dlg("Notes").performTextInput("Budget")
        // Dictated text replaces the title but is added to the notes after a space, giving "Budget
        // 2025"; cancelled dictations change nothing.
        dicter(0, "Réunion")
        dicter(1, "2025")
        dicter(0, null)
        dicter(1, null)
        dlg("Titre").assert(hasText("Réunion"))
        dlg("Notes").assert(hasText("Budget 2025"))
        clic("Enregistrer")
        clic("Mes enregistrements")
        clic("Réunion")
        dlg("Modifier").performClick()
        dicter(0, "Bilan")
        dicter(1, "final")
        clic("Enregistrer")
        assertEquals(mapOf("${f.absolutePath}_titre" to "Bilan", "${f.absolutePath}_notes" to "Budget 2025 final"), infos(f))
    }

    @Test
    fun parametres() {
        entrees()
        // With nothing saved, loading must return the default settings.
        assertEquals(ParametresApp(), chargerParametres(app))
        essai()
        clic("Paramètres")
        n("Seuil de déclenchement : -22 dB").assertExists()
        n("Avance / recul du lecteur : 3 s").assertExists()
        clic("Micro du téléphone - Interne")
        clic("Micro USB - Rode")
        n("Micro USB - Rode").assertExists()
        n("Micro du téléphone - Interne").assertDoesNotExist()
        regle.onNode(isToggleable()).performClick()
        val curseurs = regle.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Sets the six sliders in screen order; the first is the trigger threshold, and the last
        // is the player's skip step.
        listOf(-30f, 5f, 4f, 20f, 3f, 6f).forEachIndexed { i, v -> curseurs[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) } }
        n("Durée maximale : 20 min").assertExists()
        clic("Enregistrer")
        n("Démarrer automatique").assertExists()
        n("Seuil : -30 dB").assertExists()
        // Fields in the same order as the toggle, the chosen input id and the six sliders.
        val attendus = ParametresApp(true, 7, -30f, 5f, 4f, 20, 3f, 6)
        assertEquals(attendus, chargerParametres(app))
        clic("Paramètres")
        n("Avance / recul du lecteur : 6 s").assertExists()
        // Changes left with Retour instead of Enregistrer are dropped; the stored settings stay as
        // they were.
        regle.onNode(isToggleable()).performClick()
        curseurs[5].performSemanticsAction(SemanticsActions.SetProgress) { it(9f) }
        clic("Retour")
        n("Démarrer automatique").assertExists()
        assertEquals(attendus, chargerParametres(app))
        // After recreation the screen must come from the saved settings: automatic mode with a -30
        // dB threshold.
        regle.activityRule.scenario.recreate()
        n("Démarrer automatique").assertExists()
        n("Seuil : -30 dB").assertExists()
    }

    @Test
    fun retourEtQuitter() {
        essai()
        fichier("2024-03-01_10-00-00", titre = "Cours", dureeMs = 65000)
        clic("Mes enregistrements")
        clic("Cours")
        dlg("Lire").performClick()
        dlg("Pause").assertExists()
        retour() // goes to the details dialog's window
        n("Fermer").assertDoesNotExist()
        n("Lire").assertExists() // the card says "Pause" while the file still plays
        retour()
        clic("Paramètres")
        retour()
        clic("Démarrer l'enregistrement")
        retour() // swallowed while recording
        // Back did nothing, so the recording is still running and can be stopped.
        n("Arrêter").assertIsEnabled()
        assertFalse(regle.activity.isFinishing)
        clic("Arrêter")
        clic("Enregistrer")
        clic("Quitter")
        // Quitter finishes the activity.
        assertTrue(regle.activity.isFinishing)
    }
}
