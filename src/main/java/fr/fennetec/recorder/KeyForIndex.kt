/*
 * Maps a list index to the key function's result for that item.
 */
package fr.fennetec.recorder

internal class KeyForIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
