/*
 * Turns a lazy-list index into contentType(items[index]); an out-of-range index throws.
 */
package app.ghostly.ui.screens

class ServerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
