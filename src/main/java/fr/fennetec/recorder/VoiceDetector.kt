/*
 * Turns a stream of dB level readings into recording actions by comparing each reading with a
 * threshold and wall-clock timers. The caller passes each reading to analyser along with whether a
 * recording is running, then acts on the returned action. Between calls, mettreEnPause, reprendre,
 * signalerArretManuel and reinitialiser change the same timers. A recording starts at the
 * threshold, pauses after sustained silence, resumes 3 dB above the threshold, and stops once its
 * time, minus counted pauses, reaches the maximum. A stop blocks new starts for a set delay.
 */
package fr.fennetec.recorder

class VoiceDetector {
    private var debutSilence: Long? = null
    /**
     * Start time of the current recording in ms; 0 means none, which reprendre and analyser test
     * to tell whether a recording is active.
     */
    private var debutEnregistrement: Long = 0L
    /**
     * Time of the last automatic or manual stop; 0 means none, so no start delay applies.
     */
    private var finDernierEnregistrement: Long = 0L
    private var enPause = false
    private var debutPause: Long? = null
    /**
     * Milliseconds of counted pause subtracted from elapsed time in the maximum-duration check.
     */
    private var dureePauseCumulee: Long = 0L
    private var pauseSilenceActive = false
    private var debutPauseSilence: Long? = null
    /**
     * Start of the current unbroken run below seuilBas, used to debounce silence.
     */
    private var debutSousSeuilStable: Long? = null
    private var debutAuDessusStable: Long? = null

    private var etat: EtatDetectionVoix = EtatDetectionVoix.EN_ATTENTE

    fun getEtat(): EtatDetectionVoix = etat

    /**
     * A second call keeps the first pause time, so repeated calls do not shorten the counted
     * pause.
     */
    fun mettreEnPause() {
        if (!enPause) {
            enPause = true
            debutPause = System.currentTimeMillis()
        }
        debutSilence = null
        etat = EtatDetectionVoix.PAUSE
    }

    fun reprendre() {
        val now = System.currentTimeMillis()

        // Both manual pause time and silence-pause time go into dureePauseCumulee, so neither
        // counts toward the maximum duration. A manual pause taken during a silence pause lies
        // within it and is counted once.
        if (debutPauseSilence == null) debutPause?.let { dureePauseCumulee += (now - it) }
        debutPause = null
        enPause = false
        debutSilence = null
        debutSousSeuilStable = null
        pauseSilenceActive = false
        debutPauseSilence?.let { dureePauseCumulee += (now - it) }
        debutPauseSilence = null

        // A pause taken while waiting returns to EN_ATTENTE, because no recording start is stored.
        etat = if (debutEnregistrement > 0L) EtatDetectionVoix.ENREGISTREMENT else EtatDetectionVoix.EN_ATTENTE
    }

    fun reinitialiser() {
        debutSilence = null
        debutEnregistrement = 0L
        finDernierEnregistrement = 0L
        enPause = false
        debutPause = null
        dureePauseCumulee = 0L
        pauseSilenceActive = false
        debutPauseSilence = null
        debutSousSeuilStable = null
        debutAuDessusStable = null
        etat = EtatDetectionVoix.EN_ATTENTE
    }

    /**
     * Like reinitialiser, but it stores the stop time, so analyser holds off new starts for the
     * configured delay.
     */
    fun signalerArretManuel() {
        finDernierEnregistrement = System.currentTimeMillis()
        debutSilence = null
        debutEnregistrement = 0L
        enPause = false
        debutPause = null
        dureePauseCumulee = 0L
        pauseSilenceActive = false
        debutPauseSilence = null
        debutSousSeuilStable = null
        debutAuDessusStable = null
        etat = EtatDetectionVoix.ATTENTE_NOUVEL_ENREGISTREMENT
    }

    fun analyser(
        niveauDb: Float,
        enregistrementEnCours: Boolean,
        seuilDb: Float,
        dureeSilenceSecondes: Float,
        pauseAvantNouvelEnregistrementSecondes: Float,
        dureeMaxMinutes: Int
    ): ActionDetectionVoix {
        val now = System.currentTimeMillis()
        // Hysteresis of 3 dB around the threshold
        val seuilBas = seuilDb - 3.0f
        val seuilHaut = seuilDb + 3.0f

        // No timers advance while manually paused; reprendre adds the elapsed pause afterwards.
        if (enPause) {
            etat = EtatDetectionVoix.PAUSE
            return ActionDetectionVoix.AUCUNE
        }

        // All silence tracking is dropped whenever no recording runs, so old silence cannot carry
        // into the next recording.
        if (!enregistrementEnCours) {
            debutSilence = null
            pauseSilenceActive = false
            debutPauseSilence = null
            debutSousSeuilStable = null
            debutAuDessusStable = null

            // With a 3 s delay, a reading 2 s after a stop returns AUCUNE and sets
            // ATTENTE_NOUVEL_ENREGISTREMENT.
            if (finDernierEnregistrement > 0 &&
                now - finDernierEnregistrement < (pauseAvantNouvelEnregistrementSecondes * 1000).toLong()
            ) {
                etat = EtatDetectionVoix.ATTENTE_NOUVEL_ENREGISTREMENT
                return ActionDetectionVoix.AUCUNE
            }

            etat = EtatDetectionVoix.EN_ATTENTE

            // Starting uses the plain threshold, not seuilHaut: with a -22 dB threshold, a reading
            // of -22 starts a recording.
            if (niveauDb >= seuilDb) {
                debutEnregistrement = now
                dureePauseCumulee = 0L
                debutPause = null
                etat = EtatDetectionVoix.ENREGISTREMENT
                return ActionDetectionVoix.DEMARRER_ENREGISTREMENT
            }
            return ActionDetectionVoix.AUCUNE
        }

        if (debutEnregistrement > 0L) {
            // A recording started 11 min ago with 90 s of counted pauses gives 9.5 min, which is
            // under a 10 min limit, so it continues.
            val dureeEffectiveMs = now - debutEnregistrement - dureePauseCumulee
            if (dureeEffectiveMs >= dureeMaxMinutes * 60000L) {
                finDernierEnregistrement = now
                debutSilence = null
                debutEnregistrement = 0L
                dureePauseCumulee = 0L
                pauseSilenceActive = false
                debutPauseSilence = null
                etat = EtatDetectionVoix.ATTENTE_NOUVEL_ENREGISTREMENT
                return ActionDetectionVoix.ARRETER_ENREGISTREMENT
            }
        }

        if (pauseSilenceActive) {
            // Resuming needs seuilHaut: with a -22 dB threshold, the level must reach -19 dB.
            if (niveauDb >= seuilHaut) {
                debutPauseSilence?.let { dureePauseCumulee += (now - it) }
                debutPauseSilence = null
                pauseSilenceActive = false
                debutSilence = null
                debutSousSeuilStable = null
                debutAuDessusStable = null
                etat = EtatDetectionVoix.ENREGISTREMENT
                return ActionDetectionVoix.REPRENDRE_ENREGISTREMENT
            }
            etat = EtatDetectionVoix.PAUSE_SILENCE
            return ActionDetectionVoix.AUCUNE
        }

        // Readings between seuilBas and seuilHaut reach the last branch, which clears the silence
        // timers; only readings below seuilBas build silence.
        if (niveauDb < seuilBas) {
            if (debutSousSeuilStable == null) {
                debutSousSeuilStable = now
            }

            // The level must stay below the threshold for 500 ms before counting as silence
            if (now - (debutSousSeuilStable ?: now) < 500) {
                etat = EtatDetectionVoix.ENREGISTREMENT
                return ActionDetectionVoix.AUCUNE
            }

            if (debutSilence == null) {
                // Silence is dated from the start of the stable run, so the 500 ms debounce counts
                // toward dureeSilence.
                debutSilence = debutSousSeuilStable
            }

            val dureeSilence = now - (debutSilence ?: now)
            // If the level stays below seuilBas from t=0 and dureeSilence is 3 s, the debounce
            // passes at 500 ms and the pause fires at 3000 ms.
            if (dureeSilence >= (dureeSilenceSecondes * 1000).toLong()) {
                pauseSilenceActive = true
                debutPauseSilence = now
                debutSilence = null
                debutSousSeuilStable = null
                debutAuDessusStable = null
                etat = EtatDetectionVoix.PAUSE_SILENCE
                return ActionDetectionVoix.PAUSER_ENREGISTREMENT
            }

            etat = EtatDetectionVoix.SILENCE_DETECTE
            return ActionDetectionVoix.AUCUNE
        }

        // Any reading at or above seuilBas resets both silence timers, so silence must be unbroken
        // to trigger a pause.
        debutSilence = null
        debutSousSeuilStable = null
        etat = EtatDetectionVoix.ENREGISTREMENT
        return ActionDetectionVoix.AUCUNE
    }
}
