/*
 * Computes every colour and brush once, at construction, from one accent colour, so each palette
 * stays fixed for that accent. The sky, water and island colours share the blended sky hue with
 * small offsets. The light, halo and ghost tone use the accent hue directly at full value. The
 * three curtains vary only by hue offsets, saturations and peak alpha.
 */
package app.ghostly.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Night-scene colours derived from the ghost accent: the sky hue is pulled
// from a neutral blue-violet three quarters of the way toward the accent.
internal class NightPalette(accent: Color) {
    val hue = hueOf(accent, 254f)
    private val skyHue = lerpHue(244f, hue, 0.75f)
    val skyTop = hsv(skyHue, 0.77f, 0.10f)
    val skyMid = hsv(skyHue, 0.73f, 0.17f)
    val skyHorizon = hsv(skyHue + 3f, 0.70f, 0.26f)
    val waterTop = hsv(skyHue + 2f, 0.72f, 0.125f)
    val waterBottom = hsv(skyHue + 2f, 0.75f, 0.03f)
    val island = hsv(skyHue, 0.62f, 0.085f)
    val light = hsv(hue, 0.20f, 1f)
    val halo = hsv(hue, 0.47f, 1f)
    val ghostTone = hsv(hue, 0.38f, 1f)

    // Aurora curtains: vertical gradients, each with its own hue offsets.
    val main = curtain(0f, 0.35f, 0f, 0.60f, -5f, 0.75f, 0.94f, 1.0f)
    /**
     * Alpha is zero at both ends and highest at 0.925 of the height, so each curtain is brightest
     * near its bottom edge. For example, main peaks at 0.86 alpha, while cold peaks at 0.86 × 0.82
     * ≈ 0.71.
     */
    val warm = curtain(38f, 0.39f, 22f, 0.64f, 18f, 0.76f, 1.0f, 0.90f)
    val cold = curtain(-58f, 0.44f, -45f, 0.71f, -29f, 0.77f, 1.0f, 0.82f)

    /** dh0/dh1/dh2: hue offsets from [hue] for the bottom, middle and top stops;
     * s0/s1/s2: their saturations; v2: value of the top stops; peak: alpha scale. */
    private fun curtain(
        dh0: Float, s0: Float, dh1: Float, s1: Float,
        dh2: Float, s2: Float, v2: Float, peak: Float,
    ): Brush = Brush.verticalGradient(0f to hsv(hue + dh2, s2, v2, 0f),
        0.40f to hsv(hue + dh2, s2, v2, 0.16f * peak),
        0.70f to hsv(hue + dh1, s1, 1.00f, 0.50f * peak),
        0.925f to hsv(hue + dh0, s0, 1.00f, 0.86f * peak),
        1f to hsv(hue + dh0, s0, 1.00f, 0f),
        startY = 0f, endY = 1f)
}
