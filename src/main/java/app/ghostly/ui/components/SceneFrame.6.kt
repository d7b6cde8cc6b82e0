/*
 * Paints the night-sky layers of a scene onto a Compose DrawScope: a vertical sky gradient, a
 * field of twinkling stars, and a tilted Milky Way band with speckle and soft nebula glows. All
 * layers read the same mutable fields, so those must be set before any draw extension runs. Every
 * layer returns early when artHome is true, drawnWorld is false or horizonY is not positive. Stars
 * and the Milky Way also need starK above 0.01, clip to the area above horizonY, and shift with
 * yaw and parallax.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

/**
 * Holds the view state that the draw extensions read; no setter checks ranges, so the caller keeps
 * width and zoom meaningful.
 */
private class SceneFrame {
    var width = 1f
    var horizonY = 1f
    var zoom = 1f
    var yaw = 0f
    var centerX = 1f
    var drawnWorld = true
    var artHome = true
    var ambience = 0f
    var starK = 1f
    var parallax = Offset.Zero
    var bass = 0f
    var skyMidC = Color.Black
    var skyHorizonC = Color.Black

    // ── Z: the sky (not parallax) ────────────────────────────────
    private fun DrawScope.drawSky() {
        // Writing !(horizonY > 0f) instead of horizonY <= 0f also rejects a NaN horizon.
        if (artHome || !drawnWorld || !(horizonY > 0f)) return
        val skyTop = lerp(OFF_SKY_TOP, palette.skyTop, ambience)

        // The gradient runs from sy(1.05f) down to horizonY with the mid colour at 62%, and the
        // rectangle spans the full width from the top edge down to the horizon.
        drawRect(
            brush = Brush.verticalGradient(
                0f to skyStop(skyTop, DAY_SKY_TOP, GOLD_SKY_TOP, OVERCAST_TOP, 0.45f),
                0.62f to skyMidC,
                1f to skyHorizonC,
                startY = sy(1.05f),
                endY = horizonY,
            ),
            topLeft = Offset.Zero,
            size = Size(width, horizonY),
        )
    }

    // ── Stars ────────────────────────────────────────────────────
    private fun DrawScope.drawStars() {
        // Stars whose brightness factor starK is 0.01 or less are skipped entirely.
        if (artHome || !drawnWorld || !(horizonY > 0f) || !(starK > 0.01f)) return
        clipRect(right = width, bottom = horizonY) {
            for (star in STARS) {
                // wrap the star's position as the view turns
                var sxW = ((star.x - yaw * 0.22f) % 1.7f + 1.7f) % 1.7f
                // Shifts the range to (-0.35, 1.35] so a star can enter just left of the screen;
                // the 1.36 above becomes -0.34.
                if (sxW > 1.35f) sxW -= 1.7f
                // A wrapped fraction of 0.5 lands on centerX, and the spread scales with width
                // times zoom.
                val star2 = centerX + (sxW - 0.5f) * width * zoom - parallax.x * 10.dp.toPx()
                var syScreen = sy(star.y)
                syScreen -= parallax.y * 7.dp.toPx()
                // Culls stars more than 4px above the top, below the horizon, or more than 6px
                // past either side.
                if (syScreen < -4f || syScreen > horizonY || star2 < -6f || star2 > width + 6f) continue
                val tw = 0.5f + 0.5f * wave(star.speed * 1900L, star.tw)
                // The argument is 0 at the horizon and 1 at 30dp above it; the multiplier below
                // runs from 0.5 at fade 0 to 1 at fade 1.
                val fade = smooth((horizonY - syScreen) / 30.dp.toPx())
                // With ambience 0, tw 0.5 and bass 0 this gives 0.34; ambience 1, tw 1 and bass 1
                // give 1.386, which the alpha clamp cuts to 0.95.
                var bright = (0.2f + 0.26f * ambience + (0.28f + 0.25f * ambience) * tw) * (1f + bass * 0.4f)
                bright *= 0.5f + 0.5f * fade
                val k = bright * starK
                var r = star.r.dp.toPx() * (0.85f + 0.3f * tw)
                // Radius is scaled by 0.8 + 0.2 × zoom, which is exactly 1 at zoom 1.
                val zoomT = zoom * 0.2f
                r *= 0.8f + zoomT
                drawCircle(
                    color = Color.White.copy(alpha = k.coerceIn(0f, 0.95f)),
                    radius = r,
                    center = Offset(star2, syScreen),
                )
                // Glint stars add a cross of two lines at half alpha, each arm 3.4 to 5.2 radii as
                // tw goes from 0 to 1.
                if (star.glint) {
                    val arm = r * (3.4f + 1.8f * tw)
                    drawLine(
                        color = Color.White.copy(alpha = k * 0.5f),
                        start = Offset(star2 - arm, syScreen),
                        end = Offset(star2 + arm, syScreen),
                        strokeWidth = 0.7.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = Color.White.copy(alpha = k * 0.5f),
                        start = Offset(star2, syScreen - arm),
                        end = Offset(star2, syScreen + arm),
                        strokeWidth = 0.7.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }

    // ── Milky Way ────────────────────────────────────────────────
    private fun DrawScope.drawMilkyWay() {
        if (artHome || !drawnWorld || !(horizonY > 0f) || !(starK > 0.01f)) return
        clipRect(right = width, bottom = horizonY) {
            val innerHalo = lerp(Color(0xFFC9D2E8), palette.halo, ambience)
            // The band moves 0.1 width per unit of yaw, slower than the stars' 0.22, which gives a
            // depth cue.
            val cx = centerX - yaw * width * 0.1f - parallax.x * 6.dp.toPx()
            val cy = sy(0.56f)
            // Translate, then rotate about the new origin, so the band is drawn in local
            // coordinates centred on (cx, cy) and tilted 26°.
            withTransform({
                translate(left = cx, top = cy)
                rotate(degrees = -26f, pivot = Offset.Zero)
            }) {
                // The band is 2.6 widths long so it still covers the screen after tilting.
                val len = width * 2.6f
                var wid = 150.dp.toPx()
                val zoomT = zoom * 0.2f
                wid *= 0.8f + zoomT
                // broad pale haze
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color(0x00000000),
                        0.5f to innerHalo.copy(alpha = (0.07f + 0.05f * ambience) * starK),
                        1f to Color(0x00000000),
                        startY = -wid,
                        endY = wid,
                    ),
                    topLeft = Offset(-len / 2f, -wid),
                    size = Size(len, wid * 2f),
                )
                // brighter dusty core
                val core = wid * 0.34f
                // The core band is 34% of the haze's half-height.
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color(0x00000000),
                        0.5f to innerHalo.copy(alpha = (0.06f + 0.05f * ambience) * starK),
                        1f to Color(0x00000000),
                        startY = -core,
                        endY = core,
                    ),
                    topLeft = Offset(-len / 2f, -core),
                    size = Size(len, core * 2f),
                )
                // dense faint speckle along the band
                for (m in MILKY) {
                    // m[0] places a speck along the band, m[1] across it, m[2] sets size and
                    // brightness, and m[3] drives the twinkle.
                    val mx = (m[0] - 0.5f) * len
                    // Keeps specks between about -1.67 and 1.5 widths, because of the 0.9 factor
                    // on the negative test.
                    if (mx * 0.9f < -width * 1.5f || mx > width * 1.5f) continue
                    val mw = 0.55f + 0.45f * wave((1900f * m[3]).toLong() + 2300L, m[3])
                    // For example, m[2] 0.5, mw 1, ambience 1 and starK 1 give an alpha of 0.25.
                    val mk = (0.1f + m[2] * 0.3f) * mw * (0.7f + 0.3f * ambience) * starK
                    drawCircle(
                        color = Color.White.copy(alpha = mk.coerceIn(0f, 0.9f)),
                        radius = (0.35f + m[2] * 0.55f).dp.toPx(),
                        center = Offset(mx, m[1] * wid * 0.9f),
                    )
                }
            }
            // a few soft nebular blobs for depth
            drawMilkyWayNebula(
                0.20f,
                0.70f,
                200f,
                lerp(Color(0xFFAEB8D6), palette.halo, ambience),
                0.035f + ambience * 0.075f,
            )
            // The nebula calls run after withTransform closes, so they sit in untilted screen
            // space.
            drawMilkyWayNebula(
                0.92f,
                0.42f,
                170f,
                lerp(Color(0xFFB9B2D6), hsv(palette.hue - 55f, 0.5f, 1f), ambience),
                0.03f + ambience * 0.065f,
            )
            drawMilkyWayNebula(
                1.85f,
                0.62f,
                210f,
                lerp(Color(0xFFAEB8D6), hsv(palette.hue + 40f, 0.5f, 1f), ambience),
                0.03f + ambience * 0.07f,
            )
            drawMilkyWayNebula(
                2.90f,
                0.50f,
                190f,
                lerp(Color(0xFFB4BCD8), palette.halo, ambience),
                0.03f + ambience * 0.07f,
            )
        }
    }

    /**
     * Draws one radial glow that fades to transparent at radius radiusDp × zoom, with its alpha
     * scaled by starK.
     */
    private fun DrawScope.drawMilkyWayNebula(
        frac: Float,
        band: Float,
        radiusDp: Float,
        color: Color,
        alpha: Float,
    ) {
        val x = sx(frac, 0.3f)
        val y = sy(band)
        val r = radiusDp.dp.toPx() * zoom
        // Skips a glow whose circle lies fully off either side of the screen; e.g. r 200 skips x
        // below -200 or above width + 200.
        if (x < -r || x > width + r) return
        val brush = Brush.radialGradient(
            colors = listOf(
                color.copy(alpha = (alpha * starK)),
                Color(0x00000000),
            ),
            center = Offset(x, y),
            radius = r,
        )
        drawCircle(brush = brush, radius = r, center = Offset(x, y))
    }
}
