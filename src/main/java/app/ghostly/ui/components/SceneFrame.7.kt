/*
 * Draws the sky's sun and moon into a Compose DrawScope, clipped to the band above horizonY.
 * drawMoon and drawSun read arc positions and altitudes from dayLight, map them to screen
 * coordinates shifted by parallax, and store position, tint and visibility in fields before
 * deciding whether to draw anything. drawMoon then calls runRays, which paints the rotating ray
 * wedges and ends with drawCrescent. Both of those read the moon fields set moments earlier, so
 * they only give correct results after drawMoon has updated them.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlin.random.Random

internal class SceneFrame {
    private var reduce = false
    private var slow = 1L
    private var now = 0L
    private var zoom = 1f
    private var parallax = Offset.Zero
    private var drawnWorld = false
    private var artHome = false
    private var dayK = 0f
    private var ambience = 0f
    /**
     * Both draw methods require this to be non-null.
     */
    private var dayLight: DayLight? = null
    private var horizonY = 0f
    private var width = 0f
    private var overcast = 0f
    private var sunX = 0f
    private var sunY = 0f
    private var sunVis = 0f
    private var sunTint = Color.Unspecified
    /**
     * Written by drawMoon on every call, even when it then returns early; runRays and drawCrescent
     * read these fields.
     */
    private var moonX = 0f
    private var moonY = 0f
    private var moonVis = 0f
    private var moonTint = Color.Unspecified
    private var moonRadius = 0f
    private var moonPower = 0f
    private var goldVivid = 1f

    private val crescent = Path()

    private fun DrawScope.drawMoon() {
        val sun = dayLight!!
        val mx = screenX(0.2f + sun.moonPath * 0.6f, depth = 0.3f) - parallax.x * 5.dp.toPx()
        moonX = mx
        moonY = screenY(0.04f + sun.moonAlt * 0.74f) - parallax.y * 4.dp.toPx()
        moonTint = lerp(MOONLIGHT, palette.light, ambience * 0.45f)
        // The first factor's argument reaches 1 at moonAlt 0.12. Full daylight (dayK 1) keeps 10%
        // of the visibility and full overcast keeps 25%.
        moonVis = smooth(sun.moonAlt / 0.12f) * (1f - dayK * 0.9f) * (1f - overcast * 0.75f)
        moonPower = (1f - ambience * 0.45f) * moonVis
        moonRadius = 15.dp.toPx() * (0.85f + zoom * 0.15f)
        // The state above is stored before these checks, so the fields stay current even when
        // nothing is drawn.
        if (artHome || !drawnWorld || moonVis <= 0.01f || horizonY <= 0f) return
        // Skips the drawing once the moon is more than 260dp past either side or 300dp above the
        // top, which leaves room for the glow to reach into view.
        if (mx <= -260.dp.toPx() || mx >= width + 260.dp.toPx() || moonY <= -300.dp.toPx()) return
        clipRect(0f, 0f, width, horizonY) {
            val glowR = 170.dp.toPx() * zoom
            moonTint.copy(alpha = moonPower * 0.07f).let { glow ->
                drawCircle(
                    Brush.radialGradient(listOf(glow, Color.Transparent), Offset(mx, moonY), glowR),
                    glowR,
                    Offset(mx, moonY),
                )
            }
            runRays()
        }
    }

    // Each cycle one randomly chosen ray flares and sends a glowing dot outward.
    private fun DrawScope.runRays() {
        // With slow 1 the cycle is 3400ms. At now 5100 the cycle is 1 and the remainder is 1700,
        // so sweep is 0.5/0.55, about 0.91. A flare lasts only the first 55% of each cycle, where
        // sweep stays below 1.
        val cycle = now / (slow * 3400L)
        val sweep = ((now % (slow * 3400L)).toFloat() / (slow * 3400L)) / 0.55f
        // Seeding with the cycle index picks the same ray on every frame of that cycle.
        val active = Random(cycle.toInt()).nextInt(MOON_RAYS.size)
        val rayR = 170.dp.toPx() * zoom
        val fade = Brush.radialGradient(
            0f to moonTint.copy(alpha = 1f),
            0.25f to moonTint.copy(alpha = 0.45f),
            1f to Color.Transparent,
            center = Offset.Zero,
            radius = 1f,
        )
        val breath = loop(240_000L) * 360f
        MOON_RAYS.forEachIndexed { i, ray ->
            val pulse = if (!reduce && i == active && sweep < 1f) sin(sweep * PI_F) else 0f
            val fill = 0.88f + wave(7000L, ray[3]) * 0.12f
            val stretch = ray[1] * rayR * fill * (1f + 0.9f * pulse)
            // A tangent of a small half-angle in degrees gives a thin wedge. For example, ray[2] 1
            // gives 1.25°, so the wedge is about 0.022 of its length wide.
            val pinch = tan((0.55f + ray[2] * 0.7f) * PI_F / 180f)
            val alpha = (0.075f + wave(5300L, ray[3]) * 0.035f + 0.12f * pulse) * moonPower
            withTransform({
                translate(moonX, moonY)
                // Even rays turn with breath and odd rays turn against it at 0.6 speed.
                rotate(ray[0] + breath * (if (i % 2 == 0) 1f else -0.6f), Offset.Zero)
                scale(stretch, pinch * stretch, Offset.Zero)
            }) {
                drawPath(WEDGE, fade, alpha = alpha.coerceIn(0f, 1f))
            }
            if (pulse > 0.01f) {
                // The dot starts at 1.4 moon radii and travels 92% of the ray's stretch as sweep
                // goes from 0 to 1.
                val reach = moonRadius * 1.4f + 0.92f * stretch * sweep
                // Uses the same angle as the rotate above, converted to radians, so the dot stays
                // on its ray.
                val ang = (ray[0] + breath * (if (i % 2 == 0) 1f else -0.6f)) * PI_F / 180f
                val bx = moonX + cos(ang) * reach
                val by = moonY + sin(ang) * reach
                withTransform({
                    translate(bx, by)
                    scale(6.dp.toPx(), 6.dp.toPx(), Offset.Zero)
                }) {
                    drawCircle(DOT_GLOW, 1f, Offset.Zero, alpha = moonPower * pulse)
                }
                drawCircle(
                    moonTint.copy(alpha = (moonPower * (pulse * 0.85f)).coerceIn(0f, 1f)),
                    1.3.dp.toPx(),
                    Offset(bx, by),
                )
            }
        }
        // Drawn last so the disc sits over the rays.
        drawCrescent()
    }

    private fun DrawScope.drawCrescent() {
        val halo = 64.dp.toPx() * zoom
        drawCircle(
            Brush.radialGradient(
                listOf(moonTint.copy(alpha = moonPower * 0.26f), Color.Transparent),
                Offset(moonX, moonY),
                halo,
            ),
            halo,
            Offset(moonX, moonY),
        )
        crescent.reset()
        crescent.moveTo(moonX, moonY - moonRadius)
        // Left half of the disc, from the top, sweeping through the left side to the bottom.
        crescent.arcTo(Rect(Offset(moonX, moonY), moonRadius), -90f, -180f, false)
        // With a radius of 15dp the bite is 11dp. The lit sliver is then 4dp thick at its widest,
        // on the left.
        val bite = moonRadius * 11f / 15f
        // The inner half-ellipse runs from the bottom back to the top, and its left side cuts away
        // the inside of the crescent.
        crescent.arcTo(Rect(moonX - bite, moonY - moonRadius, moonX + bite, moonY + moonRadius), 90f, 180f, false)
        crescent.close()
        drawPath(
            crescent,
            lerp(MOON, palette.light, ambience * 0.3f).copy(
                alpha = (1f - ambience * 0.35f) * moonVis,
            ),
        )
    }

    private fun DrawScope.drawSun() {
        val sun = dayLight!!
        val sx = screenX(0.2f + sun.sunPath * 0.6f, depth = 0.3f) - parallax.x * 5.dp.toPx()
        sunX = sx
        sunY = screenY(-0.03f + sun.sunAlt * 0.82f) - parallax.y * 4.dp.toPx()
        // Visibility is 0 at sunAlt -0.06 and the argument reaches 1 at 0.04. Full overcast keeps
        // 20%.
        sunVis = smooth((sun.sunAlt + 0.06f) / 0.1f) * (1f - overcast * 0.8f)
        sunTint = muted(lerp(SUN, SUN_LOW, sun.golden), goldVivid)
        if (artHome || !drawnWorld || sunVis <= 0.01f || horizonY <= 0f) return
        if (sx <= -300.dp.toPx() || sx >= width + 300.dp.toPx()) return
        clipRect(0f, 0f, width, horizonY) {
            // Golden light enlarges the disc by up to 25% and the glow below by up to 60%.
            val body = 17.dp.toPx() * (0.85f + zoom * 0.15f) * (1f + sun.golden * 0.25f)
            val glow = 230.dp.toPx() * zoom * (1f + sun.golden * 0.6f)
            drawCircle(
                Brush.radialGradient(
                    listOf(sunTint.copy(alpha = sunVis * 0.30f), Color.Transparent),
                    Offset(sx, sunY),
                    glow,
                ),
                glow,
                Offset(sx, sunY),
            )
            val halo = 70.dp.toPx() * zoom
            drawCircle(
                Brush.radialGradient(
                    listOf(sunTint.copy(alpha = sunVis * 0.55f), Color.Transparent),
                    Offset(sx, sunY),
                    halo,
                ),
                halo,
                Offset(sx, sunY),
            )
            // The core moves 35% of the way from white toward the tint, rising to 85% at full
            // golden.
            val core = lerp(Color.White, sunTint, 0.35f + sun.golden * 0.5f).copy(alpha = sunVis)
            drawCircle(core, body, Offset(sx, sunY))
        }
    }

}

/**
 * Float pi keeps the angle math in Float without conversions.
 */
private const val PI_F = 3.14159265f
