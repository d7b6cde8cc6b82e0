/*
 * The Res object that the drawable declarations and the collectors hang their maps on: it holds the
 * drawable namespace and reads any packaged file under composeResources/app.ghostly.resources/.
 */
package app.ghostly.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.readResourceBytes

object Res {
    /** The bytes of a file such as "files/ban_ambient.wav" or "drawable/wake.webp". */
    @OptIn(InternalResourceApi::class)
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/app.ghostly.resources/$path")

    object drawable
}

/** The app ships no string resources: its texts live in the code (L10n). */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {}

/** The app ships no font resources: it draws with the platform's fonts. */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {}
