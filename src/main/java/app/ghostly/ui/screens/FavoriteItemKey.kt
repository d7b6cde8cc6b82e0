/*
 * Turns an index into key(items[index]); an index outside items throws.
 */
package app.ghostly.ui.screens

class FavoriteItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
