/*
 * Enum of three screen identifiers: ENREGISTREUR, LISTE and PARAMETRES.
 */
package fr.fennetec.recorder

enum class EcranApplication {
    ENREGISTREUR,
    LISTE,
    PARAMETRES
}
