/*
 * The look's tunable numbers that the controller hands the theme and the night scene: shadow
 * strength and spread, parallax, aurora and halo levels, and an optional accent.
 */
package app.ghostly.core.design

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class DesignTokens(
    val shadow: Float = 1f,
    val shadowSoft: Float = 1f,
    val parallax: Float = 24f,
    val aurora: Float = 1f,
    val halo: Float = 1f,
    /** ARGB of the personality's accent, 0 when it has none. */
    val accent: Long = 0L,
    /** How long the scene's lights stay off when the playing song changes. */
    val outfitReplayMs: Int = 600,
) {
    fun accentArgb(): Long? = accent.takeIf { it != 0L }
}

class Design {
    val tokens: StateFlow<DesignTokens> = MutableStateFlow(DesignTokens())
}
