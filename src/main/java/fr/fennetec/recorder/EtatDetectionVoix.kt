/*
 * Lists the voice-detection states: waiting, recording, silence, pauses and waiting for a new
 * recording.
 */
package fr.fennetec.recorder

enum class EtatDetectionVoix {
    EN_ATTENTE,
    ENREGISTREMENT,
    SILENCE_DETECTE,
    PAUSE_SILENCE,
    PAUSE,
    ATTENTE_NOUVEL_ENREGISTREMENT
}
