package fr.fennetec.recorder

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.fennetec.recorder.ActionDetectionVoix.AUCUNE
import fr.fennetec.recorder.ActionDetectionVoix.ARRETER_ENREGISTREMENT
import fr.fennetec.recorder.ActionDetectionVoix.DEMARRER_ENREGISTREMENT
import fr.fennetec.recorder.ActionDetectionVoix.PAUSER_ENREGISTREMENT
import fr.fennetec.recorder.ActionDetectionVoix.REPRENDRE_ENREGISTREMENT
import fr.fennetec.recorder.EtatDetectionVoix.ENREGISTREMENT
import fr.fennetec.recorder.EtatDetectionVoix.PAUSE
import fr.fennetec.recorder.EtatDetectionVoix.PAUSE_SILENCE
import fr.fennetec.recorder.EtatDetectionVoix.SILENCE_DETECTE
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

// The app's System.currentTimeMillis follows SystemClock once its package is instrumented.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["fr.fennetec.recorder"])
class ReglesTest {
    private fun attendre(ms: Long) = SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ms)

    @After
    fun fin() = ShadowAudioRecord.clearSource()

    @Test
    fun detecteur() {
        val d = VoiceDetector()
        // Threshold -22 dB, silence 1 s, cooldown 3 s, at most 1 min.
        fun a(db: Float, enCours: Boolean = true) = d.analyser(db, enCours, -22f, 1f, 3f, 1)
        fun etat(db: Float) = a(db).let { d.getEtat() }

        assertEquals(AUCUNE, a(-22.1f, false))
        assertEquals(DEMARRER_ENREGISTREMENT, a(-22f, false))
        // -24.9 dB is within 3 dB of the threshold: never silence.
        a(-24.9f)
        attendre(2000)
        assertEquals(ENREGISTREMENT, etat(-24.9f))
        // Below -25 dB counts only after 500 ms, and the silence delay runs from the first low level.
        assertEquals(ENREGISTREMENT, etat(-26f))
        attendre(499)
        assertEquals(ENREGISTREMENT, etat(-26f))
        attendre(1)
        assertEquals(SILENCE_DETECTE, etat(-26f))
        assertEquals(ENREGISTREMENT, etat(-24f))
        a(-26f)
        attendre(999)
        assertEquals(SILENCE_DETECTE, etat(-26f))
        attendre(1)
        assertEquals(PAUSER_ENREGISTREMENT, a(-26f))
        // Resuming needs 3 dB above the threshold; the 1 s of pause does not count toward the minute.
        attendre(1000)
        assertEquals(PAUSE_SILENCE, etat(-19.1f))
        assertEquals(REPRENDRE_ENREGISTREMENT, a(-19f))
        attendre(56_499)
        assertEquals(AUCUNE, a(-10f))
        attendre(1)
        assertEquals(ARRETER_ENREGISTREMENT, a(-10f))
        // No new start during the 3 s after a stop.
        attendre(2999)
        assertEquals(AUCUNE, a(-10f, false))
        attendre(1)
        assertEquals(DEMARRER_ENREGISTREMENT, a(-10f, false))
        // A manual pause freezes every decision, and its time is not counted either.
        d.mettreEnPause()
        attendre(120_000)
        assertEquals(PAUSE, etat(-60f))
        d.reprendre()
        attendre(59_999)
        assertEquals(AUCUNE, a(-10f))
        attendre(1)
        assertEquals(ARRETER_ENREGISTREMENT, a(-10f))
    }

    @Test
    fun enregistreurAvecPreEnregistrement() {
        val micro = Micro()
        ShadowAudioRecord.setSource(micro)
        val dossier = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
        val fichier = File(dossier, "a.wav")
        val r = AutoAudioRecorder()
        assertFalse(r.startRecording(fichier))
        r.startMonitoring(0.1f, null) { }
        // 6000 samples through a 4410-sample ring: it keeps the newest 4410, oldest first.
        micro.envoyer(1, 3000)
        micro.envoyer(2, 3000)
        assertTrue(r.startRecording(fichier))
        assertFalse(r.startRecording(File(dossier, "b.wav")))
        micro.envoyer(3, 3000)
        r.pauseRecording()
        micro.envoyer(4, 3000)
        micro.envoyer(5, 3000)
        // Resuming with 0.05 s replays the newest 2205 samples heard during the pause.
        r.resumeRecording(0.05f)
        micro.envoyer(6, 1000)
        // A pause shorter than that replays only what it heard, not audio already written.
        r.pauseRecording()
        micro.envoyer(7, 1000)
        r.resumeRecording(0.05f)
        assertEquals(fichier, r.stopRecording())
        r.stopMonitoring()
        assertEquals(listOf(1 to 1410, 2 to 3000, 3 to 3000, 5 to 2205, 6 to 1000, 7 to 1000), lireWav(fichier))
    }

    @Test
    fun enregistreurDisquePlein() {
        val micro = Micro()
        ShadowAudioRecord.setSource(micro)
        val dossier = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
        val r = AutoAudioRecorder()
        // From here on every write to the open recording fails with "No space left on device".
        val champ = AutoAudioRecorder::class.java.getDeclaredField("wavFile").apply { isAccessible = true }
        fun disquePlein() {
            (champ.get(r) as RandomAccessFile).close()
            champ.set(r, RandomAccessFile("/dev/full", "rw"))
        }
        r.startMonitoring(0.1f, null) { }
        assertTrue(r.startRecording(File(dossier, "a.wav")))
        disquePlein()
        // The capture thread ends the recording and goes on monitoring.
        micro.envoyer(1)
        assertFalse(r.isRecording())
        micro.envoyer(2)
        // The same when resuming writes the pause's audio.
        assertTrue(r.startRecording(File(dossier, "b.wav")))
        r.pauseRecording()
        micro.envoyer(3)
        disquePlein()
        r.resumeRecording(0.05f)
        assertFalse(r.isRecording())
        micro.envoyer(4)
        r.stopMonitoring()
    }

    @Test
    fun essais() {
        val contexte = ApplicationProvider.getApplicationContext<android.app.Application>()
        val e = EssaiManager(contexte)
        repeat(3) { assertTrue(e.consommerEssai()) }
        assertFalse(e.consommerEssai())
        assertFalse(e.peutDemarrer())
        contexte.getSharedPreferences("fennetec_essais", 0).edit().putInt("nombre_essais", 5).commit()
        assertEquals(0, e.nombreEssaisRestants())
    }
}
