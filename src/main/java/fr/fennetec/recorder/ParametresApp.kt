/*
 * Immutable recording settings with defaults: audio input, detection threshold, silence timings,
 * maximum length, pre-recording and playback skip step.
 */
package fr.fennetec.recorder

data class ParametresApp(
    val modeAutomatique: Boolean = false,
    val entreeAudioId: Int = -1,
    val seuilDb: Float = -22f,
    val dureeSilence: Float = 3.0f,
    val pauseAvantNouvelEnregistrement: Float = 3.0f,
    val dureeMaxMinutes: Int = 10,
    val preEnregistrementSecondes: Float = 2.0f,
    val avanceReculLectureSecondes: Int = 3
)
