/*
 * Groups an audio file with its title, notes, date-time and duration, all kept as strings.
 */
package fr.fennetec.recorder

import java.io.File

data class EnregistrementInfo(
    val fichier: File,
    val titre: String,
    val notes: String,
    val dateHeure: String,
    val duree: String
)
