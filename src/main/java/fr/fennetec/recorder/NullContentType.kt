/*
 * Content-type function that gives every item the same null type.
 */
package fr.fennetec.recorder

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
