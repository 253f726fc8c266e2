package fr.fennetec.recorder

import android.Manifest
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Microphone of Robolectric's AudioRecord: the app's capture thread reads the queued blocks, one per read. */
class Micro : ShadowAudioRecord.AudioRecordSource {
    private val blocs = LinkedBlockingQueue<ShortArray>()
    private val traites = AtomicInteger()
    private var envoyes = 0
    @Volatile private var enCours = false

    override fun readInShortArray(donnees: ShortArray, debut: Int, taille: Int, bloquant: Boolean): Int {
        if (Thread.currentThread().name != "FenneTec-AutoAudio") return 0.also { Thread.sleep(5) }
        // A new read means the previous block has been measured, kept for pre-roll and written.
        if (enCours) traites.incrementAndGet()
        val bloc = blocs.poll(5, TimeUnit.MILLISECONDS)
        enCours = bloc != null
        bloc?.copyInto(donnees, debut)
        return bloc?.size ?: 0
    }

    /** Sends one block of [n] samples worth [valeur], waits until it is handled, then runs the posted level. */
    fun envoyer(valeur: Int, n: Int = 4410) {
        blocs.add(ShortArray(n) { valeur.toShort() })
        envoyes++
        var attente = 0
        while (traites.get() < envoyes) {
            check(++attente < 20000) { "bloc non lu" }
            Thread.sleep(1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Checks the WAV header against the file size and returns its samples as (value, count) runs. */
fun lireWav(fichier: File): List<Pair<Int, Int>> {
    val o = fichier.readBytes()
    val b = ByteBuffer.wrap(o).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF WAVE fmt  data", listOf(0, 8, 12, 36).joinToString(" ") { String(o, it, 4) })
    assertEquals(
        listOf(o.size - 8, 16, 1, 1, 44100, 88200, 2, 16, o.size - 44),
        listOf(b.getInt(4), b.getInt(16), b.getShort(20), b.getShort(22), b.getInt(24), b.getInt(28),
            b.getShort(32), b.getShort(34), b.getInt(40)).map { it.toInt() }
    )
    val plages = mutableListOf<Pair<Int, Int>>()
    for (i in 44 until o.size step 2) {
        val v = b.getShort(i).toInt()
        if (plages.lastOrNull()?.first == v) plages[plages.size - 1] = v to plages.last().second + 1 else plages += v to 1
    }
    return plages
}

// Instrumenting the app's package makes its System.currentTimeMillis read Robolectric's SystemClock.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["fr.fennetec.recorder"])
class AutomatiqueTest {
    private val regle = createAndroidComposeRule<MainActivity>()
    private val micro = Micro()

    // Before launch: microphone granted, short settings, and yesterday's trials all used.
    @get:Rule
    val chaine: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                app.getSharedPreferences("parametres_app", 0).edit().putFloat("dureeSilence", 1f)
                    .putInt("dureeMaxMinutes", 2).putFloat("preEnregistrementSecondes", 0.5f).commit()
                app.getSharedPreferences("fennetec_essais", 0).edit().putString("date", "2000-01-01")
                    .putInt("nombre_essais", 3).commit()
                ShadowAudioRecord.setSource(micro)
                // Each Robolectric frame moves SystemClock by its delay: 1 ms keeps the app's time where the test puts it.
                ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
                base.evaluate()
            }
        }
    }.around(regle)

    @After
    fun fin() = ShadowAudioRecord.clearSource()

    private fun clic(texte: String) {
        val noeud = regle.onNodeWithText(texte)
        val defilable = hasText(texte) and hasAnyAncestor(hasScrollAction())
        if (regle.onAllNodes(defilable).fetchSemanticsNodes().isNotEmpty()) noeud.performScrollTo()
        noeud.performClick()
    }
    private fun vu(texte: String) = regle.onNodeWithText(texte).assertExists()
    private fun absent(texte: String) = regle.onNodeWithText(texte).assertDoesNotExist()

    private fun tic() {
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100)
        regle.mainClock.advanceTimeBy(100)
    }

    /** Lets [ms] pass: one jump the loops see, then a last 100 ms step. */
    private fun temps(ms: Long) {
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ms - 100)
        regle.mainClock.advanceTimeBy(200)
        tic()
    }

    /** 100 ms of sound: one block, then one step of the detection loop. */
    private fun son(valeur: Int) {
        regle.waitForIdle()
        micro.envoyer(valeur)
        tic()
    }

    private fun modeAutomatique() {
        clic("Paramètres")
        regle.onNode(isToggleable()).performClick()
        clic("Enregistrer")
    }

    @Test
    fun modeAutomatique_detecteEnregistrePauseReprendEtArrete() {
        clic("Continuer en mode essai")
        modeAutomatique()
        vu("Automatique arrêté")
        clic("Démarrer automatique")
        vu("En attente de son")
        // Quiet blocks 1..8 fill (and wrap) the 0.5 s pre-roll; loud block 8009 starts the file.
        for (k in 1..8) son(k)
        vu("En attente de son")
        son(8009)
        son(8010)
        son(8011)
        vu("Enregistrement automatique")
        for (k in 12..15) son(k)
        vu("Enregistrement automatique")
        for (k in 16..18) son(k)
        vu("Silence détecté")
        // Paused after 1 s of silence (block 22); blocks 23.. are kept for pre-roll only.
        for (k in 19..27) son(k)
        vu("Pause automatique")
        temps(2_000)
        son(8028)
        vu("Enregistrement automatique")
        son(8029)
        // 1.4 s recorded so far; the 2.6 s of pause do not count toward the 2 min.
        temps(118_000)
        absent("Enregistrement terminé")
        temps(1_000)
        vu("Enregistrement terminé")
        vu("Attente avant nouvel enregistrement")

        val dossier = File(regle.activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "FenneTecRecorder")
        val wav = dossier.listFiles()!!.single { it.extension == "wav" }
        assertTrue(wav.name, wav.name.matches(Regex("Enregistrement_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.wav")))
        // Pre-roll 5..8009, live blocks up to the silence pause, the last 0.5 s heard on resume, then live again.
        val attendu = listOf(5, 6, 7, 8, 8009, 8010, 8011) + (12..22) + (24..27) + listOf(8028, 8029)
        assertEquals(attendu.map { it to 4410 }, lireWav(wav))

        clic("Enregistrer")
        son(8030)
        vu("Attente avant nouvel enregistrement")
        temps(3_000)
        vu("Enregistrement automatique")
        clic("Arrêter automatique")
        vu("Enregistrement terminé")
        clic("Enregistrer")
        vu("Automatique arrêté")
    }

    @Test
    fun essai_troisParJourLimitesATroisMinutes() {
        clic("Continuer en mode essai")
        // Yesterday's three trials are used up: today starts again at 3.
        vu("Essais restants : 3")
        clic("Démarrer l'enregistrement")
        vu("Essais restants : 2")
        temps(179_500)
        absent("Enregistrement terminé")
        temps(1_000)
        vu("Enregistrement terminé")
        vu("00:03:00")
        clic("Enregistrer")

        modeAutomatique()
        clic("Démarrer automatique")
        vu("Essais restants : 1")
        son(8000)
        temps(120_000)
        vu("Enregistrement terminé")
        clic("Enregistrer")
        temps(3_000)
        son(8000)
        vu("Enregistrement automatique")
        // 2 min + 59 s is allowed, 3 min in total is not.
        temps(59_000)
        absent("Durée maximale atteinte")
        temps(1_500)
        vu("Durée maximale atteinte")
        vu("Automatique arrêté")
        clic("OK")
        clic("Enregistrer")

        clic("Démarrer automatique")
        vu("Essais restants : 0")
        clic("Arrêter")
        vu("Automatique arrêté")
        clic("Démarrer automatique")
        vu("Essais épuisés")
        clic("OK")
        vu("Essais restants : 0")
        clic("Activer l'application")
        vu("← Retour au mode essai")
    }
}
