/*
 * Paints a scene-covering backdrop image and layers animated effects over it inside a Compose
 * DrawScope. drawSubPainting reads the scene size, safe top inset and the animation fields held by
 * SceneFrame, scales the painting to cover the scene, and derives one offset and size that every
 * image layer shares. The layers are drawn in a fixed order, and each one paints over the ones
 * before it: base painting, sail film or resting layer, sleep backdrop, bottom fade, sea glow and
 * wave lines, sparkles, sleep layer, ghost dim, and readability scrim. Each layer's alpha is
 * multiplied by the caller's alpha.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Holds per-frame drawing state; drawSubPainting only reads these fields and never writes them.
 */
internal class SceneFrame {
    // Scene size in px.
    private var sceneW = 0f
    private var sceneH = 0f
    /**
     * Together with dimLevel, this decides how much of the black dim is removed; the larger of the
     * two wins.
     */
    private var ghostLit = 0f
    /**
     * Only its mode is read here: 0 allows the sea light, 1 and 2 pick a film, 3 draws nothing
     * extra, and any other value draws the resting layer.
     */
    private val sail = SailFilm()
    private var dimLevel = 0f
    /**
     * Expected in 0..1: the sleep layers fade out as it rises, and the sea light and sparkles fade
     * in.
     */
    private var heroF = 0f
    /**
     * Passed unchanged to the sail film draw calls.
     */
    private var now = 0L
    /**
     * When true, the painting's bob is turned off. The other animations still run.
     */
    private var reduce = false
    private var safeTopPx = 0f
    /**
     * Multiplies the sway of the wave lines and the drift of the sparkles; at 0 both stay fixed in
     * place.
     */
    private var motion = 0f

    private fun DrawScope.drawSubPainting(alpha: Float) {
        val bg = SentryArt.pageBg
        if (bg == null || bg.width <= 1 || bg.height <= 1 || sceneW <= 1f || sceneH <= 1f) return
        // Cover scaling with a slight overscan. For a 1080x2400 scene and a 1000x2000 image,
        // max(1.08, 1.2) * 1.012 gives about 1.2144, so the width of about 1214 overflows and is
        // centred at cx of about -67.
        val scale = (max(sceneW / bg.width, sceneH / bg.height) * 1.012f).takeIf { it.isFinite() && it > 0.01f } ?: return
        val drawW = bg.width * scale
        val drawH = bg.height * scale
        val cx = (sceneW - drawW) / 2f
        // Lift the painting so its y=488 line sits just below the safe top; it is never pushed down.
        val maxUpShift = (safeTopPx + 23f.dp.toPx() - 488f * scale).coerceAtMost(0f).takeIf { it.isFinite() } ?: 0f
        // Small bob, limited by how far the painting was lifted.
        val loomScroll = if (reduce) 0f else {
            (sin(TAU * loop(7000)) * min(2f.dp.toPx(), (-maxUpShift).coerceAtLeast(0f)))
                .takeIf { it.isFinite() }?.coerceIn(-2f.dp.toPx(), 2f.dp.toPx()) ?: 0f
        }
        // cy is zero or negative plus at most 2dp of bob, so the painting's top edge never moves
        // below the scene top by more than the bob.
        val cy = maxUpShift + loomScroll
        // Truncating to Int keeps the image layers pixel-aligned; sRect keeps the float values for
        // the films.
        val dstOffset = IntOffset(cx.toInt(), cy.toInt())
        val dstSize = IntSize(
            (drawW.toInt()).coerceAtLeast(1),
            (drawH.toInt()).coerceAtLeast(1),
        )
        // Full painting first; the sail film goes on top of it.
        drawImage(
            image = bg,
            dstOffset = dstOffset,
            dstSize = dstSize,
            alpha = alpha,
            filterQuality = FilterQuality.Medium,
        )
        // Destination rect for the sail films.
        val sLeft = cx
        val sTop = cy
        val sRect = Rect(sLeft, sTop, sLeft + drawW, sTop + drawH)
        // Modes 1 and 2 play the sail-in and sail-out films, mode 3 adds nothing,
        // any other mode draws the resting layer.
        when (sail.mode) {
            1 -> SentryArt.sailInFile?.draw(drawContext.canvas, sRect, alpha, now)
            2 -> SentryArt.sailOutFile?.draw(drawContext.canvas, sRect, alpha, now)
            // Mode 3 draws neither a film nor the resting layer.
            3 -> {}
            else -> SentryArt.pageRest?.let {
                drawImage(it, dstOffset = dstOffset, dstSize = dstSize, alpha = alpha, filterQuality = FilterQuality.Medium)
            }
        }
        // Sleep version of the same backdrop, shown as heroF falls.
        SentryArt.pageBgSleep?.let { sleep ->
            if (sleep.width > 1 && sleep.height > 1) {
                // The sleep backdrop is fully visible at heroF 0 and disappears at heroF 1; values
                // below 0.003 skip the draw.
                val a = alpha * (1f - heroF)
                if (a > 0.003f) drawImage(sleep, dstOffset = dstOffset, dstSize = dstSize, alpha = a, filterQuality = FilterQuality.Medium)
            }
        }

        // When the painting ends above the scene bottom, fade its lower edge into the water colour.
        val dockBottom = sTop + drawH
        if (dockBottom < sceneH - 1f) {
            // The band covers the last tenth of the scene height above the painting's bottom, but
            // never starts above 25% of the scene. With a scene height of 2400 and a bottom at
            // 2000, bandTop is max(1760, 600) = 1760.
            val bandTop = max(dockBottom - sceneH * 0.10f, sceneH * 0.25f)
            if (bandTop.isFinite() && dockBottom.isFinite() && dockBottom - bandTop > 1f) {
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.Transparent,
                        1f to OFF_WATER_BOTTOM.copy(alpha = alpha),
                        startY = bandTop,
                        endY = dockBottom,
                    ),
                    topLeft = Offset(0f, bandTop),
                    size = Size(sceneW, dockBottom - bandTop),
                )
            }
        }

        // Glow and wave lines on the painted sea while the hero is shown and no sail film plays.
        val seaX = sLeft + 895f * scale
        // Painting-space coordinates are multiplied by scale and offset by the painting origin, so
        // the light stays fixed to the painted sea.
        val seaY = sTop + 526f * scale
        val hv = alpha * heroF
        if (hv > 0.01f && sail.mode == 0) {
            // Assuming wave returns values in -1..1, the pulse ranges from 0.7 to 1.0.
            val lightPulse = 0.85f + 0.15f * wave(5200)
            // Warm tint for the sea light.
            val warmSea = lerp(palette.light, Color(0xFFF2C14E), 0.45f)
            val sunlitSea = warmSea
            val glowRadius = scale * 110f * (0.92f + 0.08f * wave(5200))
            if (glowRadius.isFinite() && glowRadius > 1f) drawCircle(
                brush = Brush.radialGradient(
                    listOf(sunlitSea.copy(alpha = 0.16f * hv * lightPulse), Color.Transparent),
                    center = Offset(seaX, seaY),
                    radius = glowRadius,
                ),
                radius = glowRadius,
                center = Offset(seaX, seaY),
            )
            // An inner, brighter core at 42% of the outer glow radius.
            val hotradius = glowRadius * 0.42f
            if (hotradius.isFinite() && hotradius > 1f) drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0xFFF6CE6B).copy(alpha = 0.20f * hv * lightPulse), Color.Transparent),
                    center = Offset(seaX, seaY),
                    radius = hotradius,
                ),
                radius = hotradius,
                center = Offset(seaX, seaY),
            )
            // Wave lines below the water line, wider and fainter further down.
            val lineY = sTop + 595f * scale + 2f.dp.toPx()
            val reach = min(sceneH * 0.42f, (sceneH - lineY).coerceAtLeast(0f))
            // Eleven lines with rf running 0, 0.1 and so on up to 1. They span 92% of reach below
            // lineY, where reach is limited both by the scene bottom and by 42% of the scene
            // height.
            if (reach > 1f) for (i in 0 until 11) {
                val rf = i / 10f
                val y = lineY + rf * reach * 0.92f
                val sway = sin(TAU * loop(2900) + i * 1.7f) * (1.5f + 5f * rf).dp.toPx() * motion
                val w = (3f + 15f * rf).dp.toPx() * (0.75f + 0.25f * sin(TAU * loop(3700) + i * 2.3f))
                // Alpha drops from 0.15*hv on the top line to 0.0375*hv on the bottom line, while
                // the half-width grows from 3dp to 18dp, scaled by 0.5 to 1 through the sine term.
                val lineAlpha = (hv * (0.15f * (1f - rf * 0.75f))).coerceIn(0f, 1f)
                if (!(lineAlpha <= 0.01f) && !(w <= 0.5f)) drawLine(
                    color = sunlitSea.copy(alpha = lineAlpha),
                    start = Offset(seaX + sway - w, y),
                    end = Offset(seaX + sway + w, y),
                    strokeWidth = 1.2f.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }

        // Twinkling, slowly drifting sparkles over the painting; brighter with heroF.
        val sparkleFade = alpha * (0.3f + 0.7f * heroF)
        // Each SUB_SPARKLES row is used as: x and y in painting space, arm size, twinkle period
        // for loop, phase as a fraction of a cycle, and a colour flag that picks the warm colour
        // when it is above 0.5.
        if (sparkleFade > 0.01f) for (sp in SUB_SPARKLES) {
            val tw = 0.5f + 0.5f * sin(TAU * loop(sp[3].toLong()) + sp[4] * TAU)
            // Squaring tw sharpens the twinkle; alpha ranges from 0.06 to 0.30 times sparkleFade.
            val a = (sparkleFade * (0.06f + 0.24f * tw * tw)).coerceIn(0f, 1f)
            if (a <= 0.01f) continue
            val drift = sin(TAU * loop(23000) + sp[4] * TAU) * 4f.dp.toPx() * motion
            val px = sLeft + sp[0] * scale + drift
            val py = sTop + sp[1] * scale
            // Sparkles outside the scene are skipped, with an 8px horizontal margin so that
            // drifting arms near the left and right edges still draw.
            if (px < -8f || px > sceneW + 8f || py < 0f || py > sceneH) continue
            val arm = (sp[2] * 3.5f * tw + 1.5f).dp.toPx()
            val c = if (sp[5] > 0.5f) Color(0xFFF2C14E) else palette.light
            drawLine(c.copy(alpha = a), Offset(px - arm, py), Offset(px + arm, py), 1.1f.dp.toPx(), StrokeCap.Round)
            drawCircle(c.copy(alpha = a * 0.8f), 0.8f.dp.toPx(), Offset(px, py))
        }
        // This layer is drawn after the sparkles, so during sleep it covers them. It fades with
        // heroF in the same way as the sleep backdrop.
        SentryArt.pageLayerSleep?.let { layerSleep ->
            val a = alpha * (1f - heroF)
            if (a > 0.003f) drawImage(layerSleep, dstOffset = dstOffset, dstSize = dstSize, alpha = a, filterQuality = FilterQuality.Medium)
        }
        // Darken the painting unless the ghost is lit.
        val ghostDim = (1f - max(ghostLit, dimLevel)) * 0.20f * alpha
        if (ghostDim > 0.01f) {
            drawRect(Color.Black.copy(alpha = ghostDim), size = Size(sceneW, sceneH))
        }

        // Readability scrim, darkening toward the bottom of the scene.
        val readability = Brush.verticalGradient(
            0f to Color.Black.copy(alpha = 0f),
            0.25f to Color.Black.copy(alpha = 0f),
            0.45f to Color.Black.copy(alpha = 0.38f * alpha),
            0.65f to Color.Black.copy(alpha = 0.68f * alpha),
            0.85f to Color.Black.copy(alpha = 0.86f * alpha),
            1f to Color.Black.copy(alpha = 0.95f * alpha),
            startY = 0f,
            endY = sceneH,
        )
        // The scrim is drawn last, so it darkens every layer beneath it and leaves the top quarter
        // of the scene untouched.
        if (sceneH.isFinite() && sceneH > 1f) {
            drawRect(readability, size = Size(sceneW, sceneH))
        }
    }

}
