/*
 * Turns a lazy-list index into key(items[index]); an out-of-range index throws.
 */
package app.ghostly.ui.screens

class ServerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
