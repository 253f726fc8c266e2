/*
 * Selects which list entries to show: all of them, only titled ones, or only untitled ones.
 */
package fr.fennetec.recorder

enum class FiltreListe {
    TOUS,
    AVEC_TITRE,
    SANS_TITRE
}
