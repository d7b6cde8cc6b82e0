/*
 * Draws a night scene from per-frame values held in mutable fields: two layers of rain streaks, a
 * terrain band built as a path, and a painted home or sub backdrop. Callers set size, horizon,
 * yaw, zoom, rain and the home painting's geometry and light levels, and the DrawScope methods
 * then read them. drawPaintings picks the painting kind from page and crossfades from bgFade.from
 * while bgFadeP is below 1. The home painting is drawn as a stack of images clipped above
 * homeBandBottom. Its bottom strip is then tiled down to the screen bottom, with washes and
 * gradients laid over both parts.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.ghostly.ui.Tab
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Per-frame state of the night scene and the drawing of its rain, terrain
 * band and painted backdrops.
 */
private class SceneFrame {
    /**
     * rain scales both how many RAIN rows are drawn and each streak's alpha, and nothing is drawn
     * at 0.01 or below; wind adds to the streak slant.
     */
    var rain = 0f
    var wind = 0f

    var dimLevel = 0f

    /**
     * bgFade.from is compared with Tab.HOME to find the previous painting kind, and bgFadeP is the
     * incoming painting's alpha while it is below 1.
     */
    val bgFade = BgFade()
    var bgFadeP = 1f

    /**
     * yaw shifts rain and terrain sideways, scaled per layer; zoom widens horizontal spread and
     * scales terrain height.
     */
    var yaw = 0f
    var zoom = 1f

    var horizonY = 0f
    var skyHeight = 0f
    var backdropH = 0f

    var width = 0f
    var height = 0f
    var centerX = 0f

    /**
     * Pixel size and offset of the home painting; homeFill must be finite and above 0.01 or the
     * home painting is skipped.
     */
    var homeDw = 0f
    var homeDh = 0f
    var homeOffX = 0f
    var homeOffY = 0f
    var homeBandBottom = 0f
    var homeFill = 0f

    /**
     * As heroF drops, the sleeping portrait's alpha rises to at least 1 - heroF; artHome makes
     * back-layer rain stop at backdropH instead of horizonY.
     */
    var heroF = 0f
    var artHome = false

    var rainInk: Color = Color.Transparent
    var page: Any = Unit
    var danceA = 0f
    var ember = 0f
    var ghostLit = 0f

    /**
     * Layer 0 falls from above the screen to backdropH or horizonY, and other layers fall to the
     * full height. Each RAIN row whose fifth value equals layer is one streak.
     */
    private fun DrawScope.rainLayer(layer: Int) {
        if (rain <= 0.01f) return
        val top = if (layer == 0) {
            if (artHome) backdropH else horizonY
        } else height
        if (top <= 0f) return
        // Streaks start 30dp above the top. With density 1, top 500 and phase 0.5, y = 0.5 * 530 -
        // 30 = 235.
        val over = -30.dp.toPx()
        val slant = wind * 0.12f + 0.18f
        val wlen = (if (layer == 0) 0.8f else 1.1f).dp.toPx()
        // rain 0.5 walks only the first half of the rows, so drops thin out in row order.
        for (i in 0 until (RAIN.size * rain).toInt()) {
            val r = RAIN[i]
            if (r[4].toInt() != layer) continue
            val y = ((loop(r[2].toLong()) + r[1]) % 1f) * (top - over) + over
            val near = if (layer == 0) 0.5f else 1.2f
            // The double modulo keeps the value in [0, 1.5) when it is negative, and values above
            // 1.2 wrap to [-0.3, 0). Example: 0.1 - 0.4 * 0.5 = -0.1 becomes 1.4, which wraps to
            // -0.1.
            var cx = (((r[0] - yaw * near) % 1.5f) + 1.5f) % 1.5f
            if (cx > 1.2f) cx -= 1.5f
            // cx 0.5 lands on centerX, and lower drops are pushed sideways by slant in proportion
            // to how far they have fallen.
            val x = centerX + (cx - 0.5f) * width * zoom + (y - over) * slant
            // The 20px margin keeps streaks whose tail is still partly on screen.
            if (x < -20f || x > width + 20f) continue
            val vy = r[3].dp.toPx()
            // Fade the drop out as it reaches the bottom of its band.
            val fade = (if (layer == 0) 0.22f else 0.3f) * rain *
                smooth((top - y) / 20.dp.toPx())
            if (fade <= 0.01f) continue
            // Each streak runs from its head back up along the slant by vy pixels.
            drawLine(
                rainInk.copy(alpha = fade),
                Offset(x - slant * vy, y - vy), Offset(x, y),
                strokeWidth = wlen, cap = StrokeCap.Round
            )
        }
    }

    /** Builds the terrain band under the horizon as a closed path from bumps
     *  given as (center, half-width, height) triples in [hz], parallaxed by
     *  yaw and zoom. [edge] traces the band's top only where there is land. */
    private fun isle(path: Path, edge: Path, hz: FloatArray, par: Float) {
        // Samples 73 columns. A bump adds (1 - t²)² times its height when |t| < 1, with a sine
        // ripple of up to about ±20%; at t = 0.5 the factor is 0.5625.
        path.reset()
        edge.reset()
        // Starting and ending 2px past each side and 1px below the horizon closes the fill with no
        // gap at the edges.
        path.moveTo(-2f, horizonY + 1f)
        val step = 72
        var drawing = false
        for (i in 0..step) {
            val xp = i * width / step
            val u = (xp - centerX) / (width * zoom) + 0.5f + yaw * par
            var h = 0f
            // hz is read in steps of three, so its length must be a multiple of 3 and each
            // half-width must be nonzero.
            for (k in hz.indices step 3) {
                val t = (u - hz[k]) / hz[k + 1]
                if (t > -1f && t < 1f) {
                    val b = 1f - t * t
                    h += b * b * hz[k + 2] *
                        (sin(47f * u + k) * 0.14f + 1f + sin(131f * u + k * 2f) * 0.06f)
                }
            }
            val y = horizonY - skyHeight * h * zoom
            path.lineTo(xp, y)
            // The ridge edge: only where there's actual land (h above noise).
            if (h > 0.0008f) {
                if (!drawing) edge.moveTo(xp, y) else edge.lineTo(xp, y)
                drawing = true
            } else drawing = false
        }
        path.lineTo(width + 2f, horizonY + 1f)
        path.close()
    }

    /** Draws the painted backdrop for the current page (kind 0 = home,
     *  1 = sub), crossfading over the previous page's kind while [bgFade]
     *  runs. */
    private fun DrawScope.drawPaintings() {
        // Any page other than Tab.HOME counts as kind 1. The crossfade runs only when from is set,
        // differs from kind and bgFadeP is below 1. The old kind is then drawn opaque under the
        // new one.
        val kind = if (page == Tab.HOME) 0 else 1
        val from = bgFade.from?.let { if (it == Tab.HOME) 0 else 1 }
        if (from != null && from != kind && bgFadeP < 1f) {
            drawPaintingKind(from, 1f)
            drawPaintingKind(kind, bgFadeP)
        } else {
            drawPaintingKind(kind, 1f)
        }
    }

    private fun DrawScope.drawPaintingKind(kind: Int, alpha: Float) =
        if (kind == 0) drawHomePainting(alpha) else drawSubPainting(alpha)

    private fun DrawScope.drawHomePainting(alpha: Float) {
        val home = SentryArt.homeAwake ?: return
        if (!(width > 1f && height > 1f && homeFill.isFinite() && homeFill > 0.01f)) return
        val sync = SentryArt.homeSleeping
        val hide = max(ghostLit, dimLevel)

        // The sleeping portrait shows as the ghost light and dimming drop,
        // or as the hero fades out.
        val sleepA = max(
            smooth(((1f - hide) - 0.55f) / 0.4f), 1f - heroF
        )

        // Saturation is 1 only when some input pushes it there; at all zeros the filter turns the
        // image grey. Example: dimLevel 1 with nothing else gives 0.55.
        val sat = max(max(ghostLit, dimLevel * 0.55f), ember * 0.6f).coerceIn(0f, 1f)
        val filter = if (sat < 0.999f) ColorFilter.colorMatrix(
            ColorMatrix().apply { setToSaturation(sat) }
        ) else null
        val off = IntOffset(homeOffX.toInt(), homeOffY.toInt())
        val size = IntSize(homeDw.toInt().coerceAtLeast(1), homeDh.toInt().coerceAtLeast(1))
        // coverA peaks at 0.2 of alpha when hide is 0.
        val coverA = (1f - hide) * 0.2f * alpha

        // The painting stack is drawn clipped to the band above homeBandBottom.
        val homeAbove = min(homeBandBottom, height)
        // Awake, noref (danceA) and sleeping (sleepA) images share one rect and filter and are
        // stacked in that order.
        withTransform({ clipRect(0f, 0f, width, homeAbove) }) {
            drawImage(
                home, dstOffset = off, dstSize = size,
                alpha = alpha, colorFilter = filter, filterQuality = FilterQuality.Medium
            )
            SentryArt.homeAwakeNoref?.let { noRef ->
                if (danceA > 0.001f) {
                    drawImage(
                        noRef, dstOffset = off, dstSize = size,
                        alpha = danceA * alpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                    )
                }
            }
            if (sync != null && sleepA > 0.001f) {
                drawImage(
                    sync, dstOffset = off, dstSize = size,
                    alpha = sleepA * alpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                )
            }
            // Black wash over the whole band.
            if (coverA > 0.01f) {
                drawRect(Color.Black.copy(alpha = coverA), Offset.Zero, Size(width, homeAbove))
            }

            // Darken toward the band bottom once the band reaches past 82%
            // of the painting's height.
            val waterTop = homeOffY + homeFill * 1170f * 0.82f
            if (homeAbove - waterTop > 1f) {
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.55f to Color.Black.copy(alpha = alpha * 0.28f),
                        1f to Color.Black.copy(alpha = alpha * 0.28f),
                        startY = waterTop, endY = homeAbove
                    ),
                    Offset.Zero, Size(width, homeAbove)
                )
            }
        }

        // Nothing is tiled when the band reaches within 1px of the screen bottom.
        if (!(homeAbove < height - 1f)) return
        // Below the band, tile the bottom strip of the painting down to the
        // screen bottom, mirroring every other copy so the seams don't repeat.
        val cutW = min(home.width, sync?.width ?: home.width)
        val cutH = min(home.height, sync?.height ?: home.height)
        val cutY = (cutH * 0.8961039f).toInt().coerceIn(0, (cutH - 1).coerceAtLeast(0))
        val cutOff = IntOffset(0, cutY)
        val cutSize = IntSize(cutW, (cutH - cutY).coerceAtLeast(1))
        // On-screen strip height, scaled like the painting's width.
        val shortH = (cutH - cutY) * (homeDw / cutW)
        val cutPairs = buildList {
            add(home to alpha)
            SentryArt.homeAwakeNoref?.let { noRef ->
                if (danceA > 0.001f) add(noRef to danceA * alpha)
            }
            if (sync != null && sleepA > 0.001f) add(sync to sleepA * alpha)
        }
        if (shortH.isFinite() && shortH > 0f) for ((image, imageAlpha) in cutPairs) {
            // Tiles start 1px above homeAbove to overlap the band, and the first tile is mirrored.
            var top = homeAbove - 1f
            var flip = true
            while (top < height - 0.5f) {
                // The next d0 is the rounding of the same top, so tiles abut without gaps, and
                // each tile is at least 1px tall.
                val d0 = top.roundToInt()
                top += shortH
                val d1 = top.roundToInt().coerceAtLeast(d0 + 1)
                val dOff = IntOffset(homeOffX.roundToInt(), d0)
                val dSize = IntSize(homeDw.roundToInt().coerceAtLeast(1), d1 - d0)
                if (flip) {
                    // Mirror the strip vertically within its own slot.
                    withTransform({
                        // Maps y to d0 + d1 - y, so the slot [d0, d1] flips onto itself.
                        translate(0f, (d0 + d1).toFloat())
                        scale(1f, -1f, Offset.Zero)
                    }) {
                        drawImage(
                            image, cutOff, cutSize, dOff, dSize,
                            imageAlpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                        )
                    }
                } else {
                    drawImage(
                        image, cutOff, cutSize, dOff, dSize,
                        imageAlpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                    )
                }
                flip = !flip
            }
        }
        // Same black wash over the tiled area.
        if (coverA > 0.01f) {
            drawRect(
                Color.Black.copy(alpha = coverA),
                Offset(0f, homeAbove - 1f),
                Size(width, height - homeAbove + 1f)
            )
        }
        // Darkens the tiled area from 0.28 to 0.40 of alpha going down.
        drawRect(
            Brush.verticalGradient(
                0f to Color.Black.copy(alpha = alpha * 0.28f),
                1f to Color.Black.copy(alpha = alpha * 0.40f),
                startY = homeAbove, endY = height
            ),
            Offset(0f, homeAbove - 1f), Size(width, height - homeAbove + 1f)
        )
        // Fade the bottom tenth of the screen into the water colour.
        val chromeTop = height * 0.9f
        if (height - chromeTop > 1f) drawRect(
            Brush.verticalGradient(
                0f to Color.Transparent, 1f to OFF_WATER_BOTTOM.copy(alpha = alpha),
                startY = chromeTop, endY = height
            ),
            Offset.Zero, Size(width, height)
        )
    }

}
