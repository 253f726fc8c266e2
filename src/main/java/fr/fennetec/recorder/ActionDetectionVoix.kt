/*
 * Enum of five action constants: AUCUNE, plus starting, pausing, resuming and stopping a
 * recording.
 */
package fr.fennetec.recorder

enum class ActionDetectionVoix {
    AUCUNE,
    DEMARRER_ENREGISTREMENT,
    PAUSER_ENREGISTREMENT,
    REPRENDRE_ENREGISTREMENT,
    ARRETER_ENREGISTREMENT
}
