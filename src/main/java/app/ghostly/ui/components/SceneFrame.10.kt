/*
 * Paints the water half of a scene below the horizon line, using state that the rest of the class
 * keeps in its fields. drawWater fills the water body, then clips to the area below the horizon
 * and layers on top of it: mirrored aurora and isles, a sky-colored band, light shimmer, rain and
 * hop rings, wavelets, the ghost's mirrored figure, reflected aurora rays, the horizon seam and
 * the rings and strokes around the ghost. Most mirroring uses one reflection: translate by twice
 * horizonY, then flip y, so a point at y lands at 2·horizonY − y. The timing fields now and wall
 * drive cycles that repeat, and seeded Random instances make each cycle place its rings the same
 * way on every frame.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

private class SceneFrame {
    private var artHome = false
    private var dimLevel = 0f
    private var centerX = 0f
    private var dayK = 0f
    private var drawnWorld = false
    private var ambience = 0f
    private var ember = 0f
    private var ghostLit = 0f
    private var glowK = 0f
    private var ghostScale = 0f
    private var ghostX = 0f
    private var ghostY = 0f
    private var height = 0f
    private var horizonY = 0f           // water surface line
    private var lampX = 0f
    private var lampY = 0f
    /**
     * Must be assigned before drawWater reaches the ghost-mirror branch, because that branch reads
     * its size and records into it.
     */
    lateinit var mirrorLayer: GraphicsLayer
    private var moonPower = 0f
    private var moonX = 0f
    private var moonY = 0f
    private var now = 0L
    private var phase1 = 0f
    private var phase2 = 0f
    private var rain = 0f
    private var reduce = false
    private var sampledHov = 0f
    private var sampledShow = 0f
    private var auroraScale = 0f
    private var showAurora = false
    private var skyHeight = 0f
    private var sunVis = 0f
    private var sunX = 0f
    private var sunY = 0f
    private var width = 0f
    private var wall = 0L
    private var yaw = 0f
    private var yawAmp = 0f
    private val buffer = AuroraBuffer()
    /**
     * Read as a pair: slot 0 is compared with now as a time in milliseconds, and slot 1 is
     * compared with the square size of the recorded mirror.
     */
    private val ghostRec: LongArray
    private val isles: Array<Path>
    private var motion = 0f
    private var dayLight: DayLight
    private var goldHorizon: Color
    private var zoom = 0f
    private var skyMidC: Color
    private var skyHorizonC: Color
    private var moonTint: Color
    private var sunTint: Color
    private var farIsle: Color
    private var nearIsle: Color

    /**
     * Draws nothing when artHome is set, when drawnWorld is false, or when the horizon sits at or
     * below the bottom edge. Otherwise it draws in a fixed back-to-front order, so later layers
     * cover earlier ones.
     */
    private fun drawWater(ds: DrawScope) {
        if (artHome) return
        if (!drawnWorld) return
        // The horizon may lie above the top edge, so the rectangle and the clip start at the
        // clamped hy, while the gradients and reflections still use the raw horizonY.
        val hy = horizonY.coerceAtLeast(0f)
        if (!(horizonY < height)) return

        // Layer 0 · deep water body
        val bodyTop = skyStop(
            lerp(OFF_WATER_TOP, palette.waterTop, ambience), DAY_WATER_TOP,
            lerp(goldHorizon, DAY_WATER_TOP, 0.55f), OVERCAST_TOP, 0.5f
        )
        val bodyBot = skyStop(
            lerp(OFF_WATER_BOTTOM, palette.waterBottom, ambience), DAY_WATER_BOTTOM,
            DAY_WATER_BOTTOM, Color(0xFF2E3640), 0f
        )
        // The gradient runs from horizonY across half the height. Past that the bottom color
        // holds, because the gradient clamps at its end.
        ds.drawRect(
            brush = Brush.verticalGradient(listOf(bodyTop, bodyBot), horizonY, horizonY + height * 0.5f),
            topLeft = Offset(0f, hy),
            size = Size(width, height - hy)
        )
        // Every layer after this point is cut to the water area. Reflections that extend above the
        // horizon are therefore hidden.
        ds.withTransform({ clipRect(0f, hy, width, height, ClipOp.Intersect) }) {
            val lightBase = lerp(OFF_LIGHT, palette.light, ambience)

            // Aurora recording mirrored about the horizon
            if (showAurora) {
                // Sets the mirrored aurora's horizontal shift from the gap between yawAmp and the
                // yaw stored in the buffer, measured in widths.
                val mirYaw = -(yawAmp - buffer.yaw) * width
                withTransform({
                    // The last three steps place the aurora as in the sky (zoom about centerX and
                    // the horizon, offset, scale). These first two then reflect the result about
                    // horizonY.
                    translate(top = horizonY * 2f)
                    scale(scaleX = 1f, scaleY = -1f, pivot = Offset.Zero)
                    scale(scaleX = zoom, scaleY = zoom, pivot = Offset(centerX, horizonY))
                    translate(left = mirYaw - width * 0.4f, top = horizonY - skyHeight * 1.05f)
                    scale(scaleX = auroraScale, scaleY = auroraScale, pivot = Offset.Zero)
                }) {
                    drawLayer(auroraMirror)
                }
            }

            // Isles mirrored the same way
            if (horizonY > 0f) {
                withTransform({
                    translate(top = horizonY * 2f)
                    scale(scaleX = 1f, scaleY = -1f, pivot = Offset.Zero)
                }) {
                    drawPath(isles[0], farIsle.copy(alpha = 0.55f))
                    drawPath(isles[2], nearIsle.copy(alpha = 0.7f))
                }
            }

            // Sky-colored band fading down from the horizon into the water
            val bandDepth = min(height - horizonY, skyHeight * 0.55f)
            if (horizonY > 0f && bandDepth > 1f) {
                ds.drawRect(
                    brush = Brush.verticalGradient(
                        0f to skyHorizonC.copy(alpha = 0.62f),
                        0.35f to skyMidC.copy(alpha = 0.3f),
                        1f to Color.Transparent,
                        startY = horizonY,
                        endY = horizonY + bandDepth
                    ),
                    topLeft = Offset(0f, horizonY),
                    size = Size(width, bandDepth)
                )
            }

            // ── Shimmer packets from moon, lamp, and day sun ──
            shimmer(this, this@SceneFrame, moonX, moonY, moonTint, moonPower * 0.75f, 1f)
            // Flicker factor for the lamp's shimmer: two waves multiplied together, scaled by 0.14
            // and centered on 0.86.
            val lamp = wave(733L) * 0.14f * wave(491L, 0.31f) + 0.86f
            shimmer(this, this@SceneFrame, lampX, lampY, lerp(palette.light, Color(0xFF00E68C), 0.35f), ghostLit * 0.9f * lamp, 0.8f)
            // The smooth argument is 0 at sunAlt −0.02 and 1 at 0.06, so the sun's shimmer fades
            // in over that band of altitudes.
            val dayBright = sunVis * smooth((dayLight.sunAlt + 0.02f) / 0.08f)
            shimmer(this, this@SceneFrame, sunX, sunY, sunTint, dayBright * 0.9f, dayLight.golden * 0.9f + 1.0f)
            val rc = lerp(lightBase, Color.White, dayK * 0.3f)
            // Rain rings at seeded random spots, one seed per ring cycle
            if (rain > 0.01f) {
                // The ring count grows with rain. For example, rain 0.5 gives 13 rings and rain 1
                // gives 26.
                val n = (26f * rain).toInt()
                for (i in 0 until n) {
                    // Each ring has its own period (900 ms, 953 ms, …), so the rings drift out of
                    // step. At now = 2000 ring 0 has cyc 2, at ≈ 0.22 and seed 262.
                    val span = 900L + 53L * i
                    val cyc = now / span
                    val at = (now % span).toFloat() / span
                    val rr = Random((cyc * 131 + i * 977L).toInt())
                    // The power 1.6 pushes most rings toward the horizon. The 4 dp offset keeps
                    // them off the seam.
                    val py = horizonY + 4.dp.toPx() + rr.nextFloat().pow(1.6f) * (height - horizonY) * 0.92f
                    val px = rr.nextFloat() * width
                    ring(this@SceneFrame, this, rc, px, py, at, 14f, 0.32f * rain)
                }
            }

            // An occasional ring pair with a small hopping drop, kept clear of the ghost
            if (!reduce && rain < 0.3f) {
                // Only the first 2.4 s of each 29 s wall-clock cycle has at < 1. For example, wall
                // 60 000 gives cyc 2 and at ≈ 0.83.
                val cyc = wall / 29_000L
                val at = (wall % 29_000L) / 2_400f
                val rr = Random((cyc * 389 + 5).toInt())
                // About 60% of cycles show the pair. The same seed makes the choice and the
                // position stable for the whole cycle.
                if (at < 1f && rr.nextFloat() < 0.6f) {
                    val px = width * (0.08f + rr.nextFloat() * 0.84f)
                    val py = horizonY + (0.15f + rr.nextFloat() * 0.5f) * (height - horizonY) * 0.6f
                    // Skips the pair when it would fall within 0.6 ghostScale of the ghost's x.
                    if (abs(px - ghostX) > ghostScale * 0.6f) {
                        ring(this@SceneFrame, this, rc, px, py, at, 30f, 0.38f)
                        // The inner ring starts when at reaches 0.25, and at is remapped so the
                        // inner ring spans 0.25…1. For example, at 0.625 gives 0.5. Before 0.25
                        // its alpha is 0.
                        ring(this@SceneFrame, this, rc, px, py, (at - 0.25f).coerceAtLeast(0f) / 0.75f, 22f, if (at > 0.25f) 0.3f else 0f)
                        if (at < 0.3f) {
                            val u = at / 0.3f
                            // The drop grows with depth below the horizon: 0.4× at the seam and up
                            // to 1.4× at the bottom.
                            val r = 7.dp.toPx() * (0.4f + (py - horizonY) / (height - horizonY).coerceAtLeast(1f)) * zoom
                            drawCircle(
                                lerp(Color(0xFF1C2430), lightBase, 0.2f).copy(alpha = sin(u * PI.toFloat()) * 0.7f),
                                r * 0.28f,
                                Offset(px - r + 2f * r * u, py - sin(u * PI.toFloat()) * r * 1.6f)
                            )
                        }
                    }
                }
            }

            // ── Surface life ──
            val waveC = lerp(lightBase, Color.White, dayK * 0.25f)
            for (w in WAVELETS) {
                val tilt = w[0]
                // A larger w[0] puts the wavelet lower. The 1.9 power packs the smaller values
                // near the horizon.
                val wy = horizonY + 3.dp.toPx() + tilt.pow(1.9f) * (height - horizonY) * 0.95f
                val sp = w[3]
                val travel = loop((sp * 30_000f).toLong() + 60_000L)
                // The double modulo keeps a negative sum in [0, 1.4). For example, −0.3 becomes
                // 1.1, and then (1.1 − 0.2)·width = 0.9·width. So wavelets wrap across −0.2w to
                // 1.2w.
                var wx = ((w[1] + travel * 0.25f - yaw * (1.2f * tilt + 0.6f)) % 1.4f + 1.4f) % 1.4f
                wx = (wx - 0.2f) * width
                val ww = (6f + tilt * 46f).dp.toPx() * w[2] * zoom
                val blink = wave((sp * 2000f).toLong() + 3900, sp) * 0.5f + 0.5f
                val force = (ambience * 0.05f + 0.05f + dayK * 0.07f) * (0.35f + 0.65f * blink) *
                        (1f - tilt * 0.35f)
                // Skips wavelets that are faint or wholly off screen.
                if (force > 0.005f && wx >= -ww && wx <= width + ww) {
                    ds.drawArc(
                        color = waveC.copy(alpha = force.coerceIn(0f, 1f)),
                        startAngle = 200f,
                        sweepAngle = 140f * 1.0f,
                        useCenter = false,
                        topLeft = Offset(wx - ww / 2f, wy - (ww * (0.16f + blink * 0.06f)) / 2f),
                        size = Size(ww, ww * (0.16f + blink * 0.06f)),
                        style = Stroke(width = (0.7f + tilt * 0.6f).dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            }

            // The sentry mirrored in the water
            val phase = loop(2_400L) * TAU
            // The mirror brightness takes the strongest of the lamp, dim, hover, show and ember
            // inputs, each with its own weight, then clamps to 0…1.
            val lit = max(
                max(ghostLit, dimLevel * 0.55f),
                max(max(sampledHov * 0.4f, sampledShow), ember * 0.6f)
            ).coerceIn(0f, 1f)
            val tone = lerp(OFF_GHOST, palette.ghostTone, lit)
            val mh = ghostY + ghostScale * 0.3f
            // The mirror is drawn only while the point 0.3 ghostScale below ghostY is still above
            // the horizon.
            if (mh < horizonY) {
                // Recorded into a small offscreen layer; re-recorded once 40 ms have passed
                // or when the recorded size no longer matches.
                val last = ghostRec
                // The layer is a square of twice ghostScale, rounded up, and at least 1 px.
                val size = ceil(ghostScale * 2f).toInt().coerceAtLeast(1)
                // Re-recording happens when any of three things holds: the stored time is 40 ms or
                // more behind now, the stored size differs, or the layer's actual width differs.
                if (now - last[0] >= 40L || last[1] != size.toLong() ||
                    mirrorLayer.size.width != size
                ) {
                    val mshape = sentryShape(phase, motion, max(ghostLit, dimLevel), rig.waveR.value)
                    val mbody = SolidColor(lerp(tone, Color.White, 0.55f))
                    val maura = SolidColor(tone)
                    mirrorLayer.compositingStrategy = CompositingStrategy.Offscreen
                    mirrorLayer.record(this, layoutDirection, IntSize(size, size)) {
                        drawSentryMirror(size, this@SceneFrame, lit, phase, tone, mshape, mbody, maura, this)
                    }
                }
                // Fades smaller ghosts: the factor is 0.45 for small ghosts and rises to 1 as the
                // smooth input grows across 70…190 dp.
                val pop = smooth((ghostScale - 70.dp.toPx()) / 120.dp.toPx()) * 0.55f + 0.45f
                // This reduces to 1 − 0.6·(horizonY − ghostY)/(0.32·height). For example, with
                // height 1000, horizon 600 and ghost 440, bend is 0.7.
                val bend = ((horizonY * 2f - ghostY - horizonY) / (height * 0.32f).coerceAtLeast(1f)).let { 1f - it * 0.6f }
                mirrorLayer.alpha = ((0.22f + ghostLit * 0.08f) * pop * bend).coerceIn(0f, 1f)
                val tilt = sin(TAU * loop(2_600L)) * 1.5f.dp.toPx() * motion
                val half = size / 2f
                withTransform({
                    // Reflects the layer's top edge (ghostY − half) about the horizon. The flip
                    // then draws the layer upward from that point.
                    translate(left = ghostX - half + tilt, top = horizonY * 2f - (ghostY - half))
                    scale(scaleX = 1f, scaleY = -1f, pivot = Offset.Zero)
                }) {
                    drawLayer(mirrorLayer)
                }
            }

            // ── Aurora rays reflected in the water ──
            if (showAurora) {
                for (ray in RAYS) {
                    val px = sx(ray.x, 0.5f)
                    if (px < -4f || px > width + 4f) continue
                    val dip = ray.envelope
                    val curtain = ray.curtain
                    // sy maps the curtain edge at this ray's x to py.
                    val py = sy(curtain.lift + curtain.amp * curtain.edge(ray.x, phase1, phase2))
                    val rise = ray.tall * curtain.height * skyHeight * zoom
                    // Ray strength is the ray's envelope × 0.12 × lit(px, py) × glowK. Rays at or
                    // below 0.004 are skipped.
                    val force = (dip * 0.12f * lit(px, py) * glowK).coerceIn(0f, 1f)
                    if (force <= 0.004f) continue
                    val sw = ray.width.dp.toPx()
                    withTransform({
                        translate(left = px, top = horizonY * 2f - py + rise)
                        // Stretches the unit rect into a ray from the mirrored base at 2·horizonY
                        // − py down to rise below it. The negative scale turns RAY_FADE upside
                        // down.
                        scale(scaleX = sw, scaleY = -rise, pivot = Offset.Zero)
                    }) {
                        drawRect(
                            brush = RAY_FADE,
                            topLeft = Offset.Zero,
                            size = Size(1f, 1f),
                            alpha = force
                        )
                    }
                }
            }

            // ── The horizon ──
            // Horizon seam, quiet horizontal
            val sh = 6.dp.toPx()
            // A soft band 6 dp above and below the horizon that is brightest at the line itself.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.5f to lightBase.copy(alpha = 0.12f + ambience * 0.16f),
                    1f to Color.Transparent,
                    startY = horizonY - sh,
                    endY = horizonY + sh
                ),
                topLeft = Offset(0f, horizonY - sh),
                size = Size(width, sh * 2f)
            )
            // A crisp line at least 1 px tall, drawn over the band.
            drawRect(
                color = lightBase.copy(alpha = 0.12f + ambience * 0.1f),
                topLeft = Offset(0f, horizonY),
                size = Size(width, max(1f, 0.8f.dp.toPx()))
            )

            // Elliptic rings expanding outward around the ghost on the water surface.
            val tight = (ghostScale / 195.dp.toPx()).coerceIn(0.4f, 1.5f)
            for (i in 0 until 3) {
                // Three rings offset by a third of the 5.2 s cycle each. They grow from 0.75× to
                // 1.3× of their base size.
                val rt = (loop(5_200L) + i / 3f) % 1f
                val rx = ghostScale * 0.42f * (0.75f + rt * 0.55f) * (1f + i * 0.08f)
                val ry = (5.6f).dp.toPx() * tight * (0.75f + rt * 0.55f)
                // sin(rt·π) makes each ring fade in and out, with alpha 0 at the start and end of
                // its cycle. Dimming raises the alpha by up to 60%.
                val ra = sin(rt * PI.toFloat()) * (0.07f + ambience * 0.2f) * (1f + dimLevel * 0.6f)
                if (ra > 0.004f) drawOval(
                    color = lightBase.copy(alpha = ra.coerceIn(0f, 1f)),
                    topLeft = Offset(ghostX - rx, horizonY + 2.dp.toPx() - ry),
                    size = Size(rx * 2f, ry * 2f),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
            if (dimLevel > 0.01f) {
                for (i in 0 until 2) {
                    // Two fast ripples half a 1.5 s cycle apart. They widen to 1.8 ghostScale
                    // while fading linearly, and dimLevel scales their alpha.
                    val rt = (loop(1_500L) + i * 0.5f) % 1f
                    val rx = ghostScale * (0.3f + rt * 1.5f)
                    val ry = rx * 0.05f
                    drawOval(
                        color = lightBase.copy(alpha = 0.34f * (1f - rt) * dimLevel),
                        topLeft = Offset(ghostX - rx, horizonY + 3.dp.toPx() - ry),
                        size = Size(rx * 2f, ry * 2f),
                        style = Stroke(width = 1.2.dp.toPx())
                    )
                }
            }

            // Four light strokes on the water below the ghost, each swaying with its own phase.
            data class Ghost(val wave: Float, val bx: Float, val bw: Float, val d: Float)
            for ((i, s) in arrayOf(
                Ghost(18f, -0.020f, 0.52f, 0.26f),
                Ghost(34f, 0.020f, 0.35f, 0.20f),
                Ghost(53f, -0.200f, 0.25f, 0.12f),
                Ghost(57f, 0.200f, 0.35f, 0.14f)
            ).withIndex()) {
                /**
                 * The vertical offset below the horizon is given in dp and scaled by tight. For
                 * example, 18 dp at tight 0.5 gives 9 dp.
                 */
                val y = s.wave.dp.toPx() * tight
                /**
                 * Each stroke sways by up to 5 dp times motion, with a phase of 0.27 per index.
                 */
                val cx = ghostX + s.bx * ghostScale + wave(6_000L, 0.27f * i) * 5.dp.toPx() * motion
                val ww = ghostScale * s.bw
                /**
                 * Alpha starts from the stroke's base d, is raised by ambience and pulses on a 2.3
                 * s wave, then clamps to 0…1.
                 */
                val sa = (s.d * (0.4f + ambience * 0.6f) * (0.6f + 0.4f * wave(2_300L, 0.31f * i))).coerceIn(0f, 1f)
                ds.drawLine(
                    color = lightBase.copy(alpha = sa),
                    start = Offset(cx - ww / 2f, horizonY + y),
                    end = Offset(cx + ww / 2f, horizonY + y),
                    strokeWidth = 1.1f.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
        }
    }
}
