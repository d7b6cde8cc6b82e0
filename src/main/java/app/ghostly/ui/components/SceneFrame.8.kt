/*
 * Draws two night-sky effects from mutable per-frame fields: an aurora and an occasional shooting
 * star. The aurora is recorded into a downscaled offscreen GraphicsLayer, then blitted through
 * clip, zoom, pan and scale transforms, with vertical rays drawn over it. The layer is re-recorded
 * only when its cache is stale or its palette or size changes. Geometry, zoom, lamp, audio, clock
 * and flag fields must be set before either draw call. Each shooting star is derived from the
 * clock alone, so repeated frames agree.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.ghostly.core.design.DesignTokens
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * drawAurora writes glowK, yawA, the phases, sc, bw, bh and showAurora each call. Those values
 * stay on the instance after the call returns.
 */
private class SceneFrame {
    var design = DesignTokens()

    // Sky params.
    var w = 0f
    var skyH = 0f
    var hz = 0f
    var cx = 0f
    var zoom = 0f
    var dMax = 0f
    var lampX = 0f
    var lampY = 0f
    var beat = 0f
    var bass = 0f
    var dayK = 0f
    var starK = 0f
    var overcast = 0f
    var e = 0f
    var yaw = 0f

    // Packed x/y parallax floats.
    var par = 0L
    /**
     * When true, only drawShootingStar is suppressed; drawAurora never reads this flag.
     */
    var reduce = false
    /**
     * Either artHome being true or drawnWorld being false makes both draw methods return without
     * drawing.
     */
    var artHome = false
    var drawnWorld = false

    // Animation state.
    var now: Long = 0L
    /**
     * ph1 and ph2 feed the curtain edges of both the recorded columns and the rays, so both stay
     * on the same shape.
     */
    var ph1 = 0f
    var ph2 = 0f
    var ph3 = 0f
    var ph4 = 0f
    var ph5 = 0f
    /**
     * Recomputed at the top of every drawAurora call and multiplied into both column and ray
     * alpha.
     */
    var glowK = 0f

    // Aurora layer + its gating.
    lateinit var auroraLayer: GraphicsLayer
    lateinit var auroraMirror: GraphicsLayer
    /**
     * Holds the visibility result of the most recent drawAurora call.
     */
    var showAurora = false
    var sc = 0f
    var bw = 0
    var bh = 0

    // Half of `yaw`: the tilt the aurora buffer is recorded and panned with.
    var yawA = 0f
    val buffer = AuroraBuffer()

    /** Width of the soft rim of the lamp's light window on the aurora. */
    private val band: Float

    /**
     * Sizing and phases are refreshed every call, even when the aurora is hidden or the cached
     * layer is reused.
     */
    private inline fun DrawScope.drawAurora() {
        // Brightness follows the bass and the beat, and fades with daylight and overcast.
        glowK = design.aurora *
            (bass * 0.55f + 1f + beat * 0.15f) *
            (1f - dayK * 0.8f) *
            (1f - overcast * 0.5f)
        yawA = yaw * 0.5f

        // Loop phases on the internal clock.
        ph1 = loop(41_000L)
        ph2 = loop(29_000L)
        ph3 = loop(17_000L)
        ph4 = loop(11_000L)
        ph5 = loop(5_300L)

        // Blit scale, a whole number (>= 2).
        val scale = maxOf(2f, floor(3.dp.toPx()))
        sc = scale

        // Buffer covers world x from -0.4W to 1.4W.
        bw = ceil(w * 1.8f / scale).toInt().coerceAtLeast(1)
        // Uses sc, which is assigned just above. The 1.05 factor gives 5% headroom over the sky
        // height.
        bh = ceil(skyH * 1.05f / sc).toInt().coerceAtLeast(1)
        val auroraVisible = !artHome && drawnWorld && e > 0.003f &&
            hz > 0f && w > 0f
        showAurora = auroraVisible
        if (auroraVisible) {
            // The cached recording is redone at most every 33 ms, or on a palette or size
            // change; every other frame just blits it.
            val stale = buffer.ms == Long.MIN_VALUE || now < buffer.ms ||
                now - buffer.ms >= 33L
            // The palette is compared by identity, so only assigning a different palette object
            // forces a re-record.
            if (stale || buffer.palette !== palette ||
                auroraLayer.size != IntSize(bw, bh)
            ) {
                buffer.ms = now
                buffer.yaw = yawA
                buffer.palette = palette
                // Runs with the new width, scale and tilt before the recording block reads
                // buffer.spans and buffer.worldX.
                buffer.prepareColumns(bw, w, sc, yawA)
                // Lamp light focus and reach, expressed in buffer grid coords.
                val lampXCmp = cx + (lampX - cx) / zoom
                val fx1 = lampXCmp + w * 0.4f
                val bufFx1 = fx1 / sc
                // The buffer bottom (skyH × 1.05) corresponds to the horizon, so the lamp's
                // unzoomed height above hz is subtracted from it.
                val bufFy1 = (skyH * 1.05f - (hz - lampY) / zoom) / sc
                val bufFr1 = dMax / zoom / sc
                auroraLayer.compositingStrategy = CompositingStrategy.Offscreen
                val pxY = skyH * 1.05f / sc
                val pxH = skyH / sc
                auroraLayer.record(this, layoutDirection, IntSize(bw, bh)) {
                    for (span in buffer.spans) {
                        val cu = span.curtain
                        val shader = cu.pick(palette)
                        // The mesh is cleared per span and drawn with that span's shader, so each
                        // curtain is a single draw.
                        buffer.mesh.clear()
                        // Rebuild this curtain's columns into the reused mesh.
                        val n = span.envelope.size
                        for (lc in 0 until n) {
                            val env = span.envelope[lc]
                            if (env <= 0.01f) continue
                            val ci = span.start + lc
                            val x = buffer.worldX[ci]
                            // pxY is the buffer bottom; lift + amp × edge is a fraction of skyH
                            // measured upward from it.
                            val topY = pxY -
                                (cu.lift + cu.amp * cu.edge(x, ph1, ph2)) * pxH
                            // Lamp light window: its reach scales with `e`, with a soft rim `band` wide.
                            val reach = e * (band + 1f)
                            // The distance from the lamp focus is in buffer cells and is divided
                            // by the lamp radius. Columns whose smoothed value is not positive are
                            // skipped.
                            val brightness =
                                ((reach - hypot(ci - bufFx1, topY - bufFy1) / bufFr1) / band)
                                    .smooth()
                            if (brightness <= 0f) continue
                            // The sine term lies in 0..1, so the height factor ranges from 0.7 to
                            // 1.0 of cu.height.
                            val cappedHeight =
                                cu.height * pxH *
                                    ((sin(TAU * (3.3f * x + ph3) + cu.seed * 5f) * 0.5f + 0.5f) * 0.3f + 0.7f)
                            // Ribbon drape: per-column fabric ripple.
                            val drape = sin(
                                TAU * (23f * x +
                                    sin(TAU * (3.1f * x + ph4)) * 0.6f +
                                    ph1 * 2f) +
                                    cu.seed * 11f,
                            ) * 0.5f + 0.5f
                            // drape² lies in 0..1, so wave ranges from 0.4 to 1.0.
                            val wave =
                                0.45f * drape * drape + 0.4f +
                                    (sin(TAU * (x * 9f - ph5) + cu.seed) * 0.5f + 0.5f) * 0.15f
                            val bright = env * wave
                            val a = (cu.alpha * bright * brightness * glowK).coerceIn(0f, 1f)
                            if (a <= 0.004f) continue
                            // Height-field column quad.
                            buffer.mesh.column(
                                ci.toFloat(),
                                topY - cappedHeight,
                                cappedHeight * 1.08f,
                                a,
                            )
                        }
                        buffer.mesh.draw(drawContext.canvas, shader)
                    }
                }
                auroraMirror.alpha = 0.3f
                // Must follow the auroraLayer recording, because it draws that freshly recorded
                // layer into the mirror at 0.3 alpha.
                auroraMirror.record(this, layoutDirection, IntSize(bw, bh)) {
                    drawLayer(auroraLayer)
                }
            }
            // Pan against the tilt the buffer was recorded with.
            val counter = -(yawA - buffer.yaw) * w
            // Phone parallax, unpacked from the x/y floats packed into `par`.
            val parX = Float.fromBits((par shr 32).toInt()) * 5.dp.toPx()
            val parY = Float.fromBits((par and 0xffffffffL).toInt()) * 4.dp.toPx()

            // The aurora and its rays are clipped to the sky above the horizon.
            withTransform({
                clipRect(0f, 0f, w, hz, ClipOp.Intersect)
            }) {
                withTransform({
                    // Steps are applied inner-last: each buffer cell becomes sc pixels, then the
                    // buffer is shifted so column 0 sits at −0.4 W and its bottom at hz, then
                    // everything is zoomed about (cx, hz).
                    scale(zoom, zoom, Offset(cx, hz))
                    translate(
                        counter - parX - w * 0.4f,
                        hz - skyH * 1.05f - parY,
                    )
                    scale(sc, sc, Offset.Zero)
                }) {
                    drawLayer(auroraLayer)
                }

                // Rays more than 4 px outside the screen width are skipped before any further
                // work.
                for (cv in RAYS) {
                    val raySx = sx(cv.x, 0.5f) - parX
                    if (raySx < -4f || raySx > w + 4f) {
                        continue
                    }
                    val envelope = cv.envelope
                    if (envelope <= 0.02f) continue
                    val topY = sy(cv.curtain.lift + cv.curtain.amp * cv.curtain.edge(cv.x, ph1, ph2)) +
                        5.dp.toPx() * zoom
                    val h = cv.tall * cv.curtain.height * skyH * zoom
                    // swell ranges from 0.45 to 1.0.
                    val swell = (wave(4_700L, cv.ph) * 0.5f + 0.5f) * 0.55f + 0.45f
                    val hit = lit(raySx, topY)
                    val rayAlpha =
                        (envelope * 0.4f * swell * hit * glowK).coerceIn(0f, 1f)
                    if (rayAlpha <= 0.004f) continue
                    // Ray width widens slightly with zoom.
                    val wPx = cv.width.dp.toPx() * (zoom * 0.3f + 0.7f)
                    // One shared 1x1 RAY_FADE scaled to each ray's footprint.
                    withTransform({
                        // Places the ray's top at topY − h, then stretches the unit rect to wPx ×
                        // h.
                        translate(raySx, topY - h)
                        scale(wPx, h, Offset.Zero)
                    }) {
                        drawRect(brush = RAY_FADE, size = Size(1f, 1f), alpha = rayAlpha)
                    }
                }
            }
        }
    }

    /**
     * Occasional shooting star: one per 13 s cycle while `e` is above 0.5, otherwise one per
     * 23 s. Seeded by the cycle index, so the same cycle always draws the same star.
     */
    private fun DrawScope.drawShootingStar() {
        // The negated comparisons also reject NaN heights and starK values.
        if (artHome || !drawnWorld || reduce || !(hz > 40.dp.toPx()) || !(starK > 0.6f)) {
            return
        }
        val period = if (e > 0.5f) 13_000L else 23_000L
        // now / period is the per-star index.
        val cycle = now / period
        val local = now % period
        // A star shows only during the first 900 ms of each cycle. E.g. with e 0.6 and now 26 400,
        // cycle is 2 and local is 400, so life is about 0.44.
        if (local >= 900L) return
        val rng = Random((cycle.toInt() * 31) + 7)
        // The start x falls between 0.1 W and 0.7 W.
        val sx = w * (rng.nextFloat() * 0.6f + 0.1f)
        val sy = sy(rng.nextFloat() * 0.3f + 0.62f)
        val start = Offset(sx, sy)
        val life = local.toFloat() / 900f
        val travel = 70.dp.toPx() * zoom
        val slope = Offset(0.94f, 0.34f) // shallow southeast glide
        // The head covers 2.2 × travel over the star's life. The tail trails by 0.4–1.0 × travel,
        // longest at mid-life.
        val head = start + slope * (2.2f * travel * life)
        val tail = head - slope * (travel * (sin(life * PI.toFloat()) * 0.6f + 0.4f))
        val bright = e * 0.4f + 0.45f
        // 0 at both ends of the life and 1 at life 0.5, so the star fades in and out.
        val burnIn = sin(life * PI.toFloat())
        if (head.y !in 0f..hz) return // only drawn inside the sky
        // The gradient runs from transparent at the tail to white at the head, giving a fading
        // streak.
        drawLine(
            brush = Brush.linearGradient(
                listOf(Color.Transparent, Color.White.copy(alpha = bright * burnIn)),
                start = tail,
                end = head,
            ),
            start = tail,
            end = head,
            strokeWidth = 1.3.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}
