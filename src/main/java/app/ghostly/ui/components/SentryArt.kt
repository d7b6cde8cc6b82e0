/*
 * A single process-wide holder of plain vars, so assigning artwork triggers no recomposition by
 * itself.
 */
package app.ghostly.ui.components

import androidx.compose.ui.graphics.ImageBitmap

// Shared holder for the ghost artwork; everything stays null until loaded.
internal object SentryArt {
    var awake: ImageBitmap? = null
    var sleeping: ImageBitmap? = null
    /**
     * The ready flag depends on awake alone, so sleeping may still be null when it reads true.
     */
    val ready get() = awake != null

    // Homescreen artwork.
    var homeAwake: ImageBitmap? = null
    var homeSleeping: ImageBitmap? = null
    val homeReady get() = homeAwake != null
    var homeAwakeNoref: ImageBitmap? = null

    // Animation clips.
    var wakeFile: AnimFile? = null
    var sleepFile: AnimFile? = null
    var danceFile: AnimFile? = null
    var sailInFile: AnimFile? = null
    var sailOutFile: AnimFile? = null
    /**
     * This flag is not derived from the clip fields, and animFileOf yields null for empty bytes,
     * so a null clip alone cannot mean the clips are unloaded.
     */
    var animsLoaded = false

    // Page backdrops.
    var pageBg: ImageBitmap? = null
    var pageBgSleep: ImageBitmap? = null
    var pageRest: ImageBitmap? = null
    var pageLayerSleep: ImageBitmap? = null
}
