/*
 * Turns an index into contentType(items[index]); an out-of-range index throws.
 */
package app.ghostly.ui.screens

class FavoriteItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
