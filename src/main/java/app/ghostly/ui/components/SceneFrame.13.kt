/*
 * Draws a ghost figure and the fireflies around it into a Compose DrawScope, using values read
 * from the class fields as they stand, so those fields must hold the current frame's state before
 * either draw call. drawGhost works out blink, mood, tint and scale. It re-records the body into
 * the cached ghostLayer only when needed, then composites that layer every frame with rotation,
 * scale and a vertical drop, plus a fading ring. drawFireflies places particles around gx, gy from
 * offset pairs. Both draw nothing while artHome is set or drawnWorld is false.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

private class SceneFrame {
    private var artHome = false
    private var b = 0f
    private var beat = 0f
    private var blood = 0f
    private var drawnWorld = false
    private var e = 0f
    private var er = 0f
    /**
     * Must be assigned before the first drawGhost call, since it is lateinit and read
     * unconditionally there.
     */
    lateinit var ghostLayer: GraphicsLayer
    private var ghostLit = 0f
    private var gs = 0f
    private var gx = 0f
    private var gy = 0f
    private var heading = 0f
    private var lift = 0f
    private var now = 0L
    private var rain = 0f
    private var reduce = false
    private var sampledHov = 0f
    private var sampledShow = 0f
    private var sing = 0f
    /**
     * Starts at 1 so solidScale is neutral until a value is sampled.
     */
    private var sampledPrs = 1f

    // [0]: time of the last recording into ghostLayer, [1]: layer side it was recorded at.
    private val ghostRec = longArrayOf(-1L, -1L)
    private var motion = 0f
    private var nightK = 0f
    private var zoom = 0f
    private var look = Offset.Zero

    /**
     * The ghost figure. Its body is recorded into [ghostLayer] at most every 40 ms, or when the
     * layer side changes, and the layer is composited every frame with the current tilt,
     * pulse and bob.
     */
    private fun DrawScope.drawGhost() {
        if (artHome || !drawnWorld) return

        val bob = loop(2400L) * TAU
        val idle = maxOf(e, b) * 0.55f + 0.45f
        // The drop amplitude is cut to 30% when reduce is set.
        val drop = gs * 0.035f * (if (reduce) 0.3f else 1f) * wave(5200L) * idle

        // Periodic blink: the lids close over 100 ms and reopen over 120 ms once every 4.8 s.
        val cycle = 4800L
        val pos = (now % cycle).toInt()
        val blinkOpen =
            when {
                pos < 4300 -> 1f
                // Example: at pos 4350 the lids are at 1 - 50 * 0.92 / 100 = 0.54. They reach 0.08
                // at 4400 and return to 1.0 at 4520.
                pos < 4400 -> 1f - (pos - 4300) * 0.92f / 100f
                pos < 4520 -> (pos - 4400) * 0.92f / 120f + 0.08f
                else -> 1f
            }

        val squish = rig.squish.value
        val expr = rig.expr
        val hov = sampledHov
        val show = sampledShow

        val mood = maxOf(maxOf(ghostLit, b), maxOf(maxOf(0.9f * hov, show), er))
        // The calm path applies only with no expression and show at or below 0.05. Otherwise calm
        // is 0.
        val isNeutral = expr == GhostExpr.NONE && !(show > 0.05f)
        val calm = if (isNeutral) 1f - mood else 0f
        // The smooth input is 0 at calm 0.55 and 1 at calm 0.95. For example, mood 0.2 gives calm
        // 0.8 and input 0.625.
        val baseMood = smooth((calm - 0.55f) / 0.40f)

        val glow = maxOf(maxOf(ghostLit, b * 0.55f), maxOf(maxOf(hov * 0.4f, show), er * 0.6f)).coerceIn(0f, 1f)

        // Body tint: from the unlit tone toward the palette's ghost tone as it lights up, then toward pink with er.
        val tone = lerp(lerp(OFF_GHOST, palette.ghostTone, glow), Color(0xFFFF9AA9), er * 0.55f)

        // A beat of 1 enlarges the body by 4.5% on top of sampledPrs.
        val solidScale = sampledPrs * (beat * 0.045f + 1f)

        // Example: gs 30.2 gives side 61. A gs of 0 or less still yields a 1-pixel layer.
        val side = ceil(gs * 2f).toInt().coerceAtLeast(1)
        // The width check also forces a recording when the layer has never been recorded. Anything
        // drawn inside, such as blink, waves, tone and squish, stays frozen for up to 40 ms.
        // Rotation, scale, drop and the ring update every frame.
        if (now - ghostRec[0] >= 40L || ghostRec[1] != side.toLong() || ghostLayer.size.width != side) {
            ghostRec[0] = now
            ghostRec[1] = side.toLong()
            val waveR = rig.waveR.value
            val waveL = rig.waveL.value
            // Offscreen makes the recorded body render into its own buffer, so it is composited as
            // one unit.
            ghostLayer.compositingStrategy = CompositingStrategy.Offscreen
            ghostLayer.record(this, layoutDirection, IntSize(side, side)) {
                // Centre the body in the layer, follow the gaze a little and squash it with squish.
                val origin = (side - gs) / 2f
                withTransform({
                    translate(
                        look.x * gs * 0.015f + origin,
                        origin + look.y * gs * 0.01f - gs * squish * 0.06f,
                    )
                    val stretch = 0.14f * squish
                    // Widens and flattens by the same factor around a point near the bottom. For
                    // example, squish 0.5 gives 1.07 by 0.93.
                    scale(stretch + 1f, 1f - stretch, pivot = Offset(gs / 2f, gs * 0.82f))
                }) {
                    drawSentry(
                        gs,
                        blinkOpen,
                        ghostLit,
                        er,
                        tone,
                        calm,
                        look,
                        expr,
                        sing,
                        show,
                        bob,
                        waveR,
                        waveL,
                        motion,
                        baseMood,
                        1f - glow,
                        blood * (wave(2600L) * 0.22f + 0.78f),
                    )
                }
            }
        }
        withTransform({
            rotate(heading * lift * 13f, pivot = Offset(gx, gy))
            scale(solidScale, solidScale, pivot = Offset(gx, gy))
            // The innermost translate puts the layer's centre at (gx, gy + drop). Scaling and
            // rotation by heading * lift * 13 degrees then pivot on (gx, gy).
            translate(gx - side / 2f, gy - side / 2f + drop)
        }) { drawLayer(ghostLayer) }

        // Pulsing ring around the ghost while b is up.
        if (b > 0.01f) {
            val phase = loop(1500L)
            // Over each 1500 ms loop the ring grows from 0.46 gs to 1.01 gs while its alpha falls
            // from 0.22 b to 0.
            val ringAlpha = (1f - phase) * 0.22f * b
            val ringRadius = gs * (phase * 0.55f + 0.46f)
            drawCircle(
                color = palette.light.copy(alpha = ringAlpha),
                radius = ringRadius,
                center = Offset(gx, gy),
                style = Stroke(width = 1.4.dp.toPx()),
            )
        }
    }

    /** Fireflies around the ghost; each pair of values in [FIREFLIES] is an offset in units of gs. */
    private fun DrawScope.drawFireflies() {
        val strength = if (!artHome && drawnWorld) ghostLit * e * (nightK * 0.7f + 0.3f) * (1f - rain * 0.6f) else 0f
        // The negated comparison also returns when strength is NaN.
        if (!(strength > 0.01f)) return

        // Integer division means a trailing unpaired value in FIREFLIES is ignored.
        repeat(FIREFLIES.size / 2) { i ->
            val bx = gx + FIREFLIES[i * 2] * gs + gs * 0.035f * wave(7000L, 0.13f * i) * motion
            val by = gy + FIREFLIES[i * 2 + 1] * gs + gs * 0.03f * wave(9100L, 0.29f * i + 0.25f) * motion
            // Beat raises alpha up to 1.6 times, clamped to 1.
            val alpha = (((wave(3100L, i * 0.37f) * 0.5f + 0.5f) * 0.55f + 0.45f) * strength * (beat * 0.6f + 1f)).coerceIn(0f, 1f)
            // Base radii cycle through 1, 1.4 and 1.8 dp. These are scaled by 0.7 at zoom 0 and by
            // 1.0 at zoom 1.
            val radius = (i % 3 * 0.4f + 1f).dp.toPx() * (zoom * 0.3f + 0.7f)
            val warm = i % 2 == 0
            val glowColor = if (warm) Color(0xFFEFE9FF) else palette.light
            // Stamp the glow sprite (scaled to the particle's radius), then a solid core.
            withTransform({
                translate(bx, by)
                val r = radius * 4.5f
                scale(r, r, pivot = Offset.Zero)
            }) {
                // The sprite is drawn at unit radius under a scale of 4.5 × radius, and Plus adds
                // its light onto what is below.
                drawCircle(brush = DOT_GLOW, radius = 1f, center = Offset.Zero, alpha = alpha, blendMode = BlendMode.Plus)
            }
            drawCircle(color = glowColor.copy(alpha = alpha), radius = radius, center = Offset(bx, by))
        }
    }
}
