/*
 * Describes an audio input by numeric id, display name and integer type.
 */
package fr.fennetec.recorder

data class EntreeAudio(
    val id: Int,
    val nom: String,
    val type: Int
)
