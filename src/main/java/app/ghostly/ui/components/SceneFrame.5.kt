/*
 * Draws a lighting pass over the illustrated home art: a flickering lantern glow, a faint sun
 * bloom, a dancing ghost animation, drifting sleep marks and floor ambience clipped below the
 * floor line. The per-frame fields must be set before drawHomeLight runs. It reads them and writes
 * only danceFilmFor. Art-local coordinates map to screen as offset plus local value times
 * homeFill. The larger of ghostLit and dimLevel drives most intensities, while night and
 * markerFade hide the lantern light and the dance.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import app.ghostly.ui.Tab
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/** Mutable per-frame scene state. */
private class SceneFrame {
    private var now = 0L
    private var w = 0f
    private var h = 0f

    // per-frame derived state
    private var artHome = false
    private var homeFill = 0f
    private var homeDw = 0f
    private var homeDh = 0f
    private var homeOffX = 0f
    private var homeOffY = 0f
    private var heroF = 0f
    private var dimLevel = 0f
    private var ambience = 0f
    private var ghostLit = 0f
    private var danceA = 0f
    private var danceFilmFor: AnimFile? = null
    private var bgFadeP = 0f
    private var motion = 0f

    private val bgFade = BgFade()

    /** Illustrated-home lighting pass. */
    private fun DrawScope.drawHomeLight() {
        if (!artHome || w <= 1f || h <= 1f) return
        val focus = maxOf(ghostLit, dimLevel)
        val calm = 1f - focus
        // The argument reaches 1 at focus 0.05 ((0.95 - 0.55) / 0.40) and 0 at focus 0.45, so
        // night rises only as focus falls.
        val night = smooth(((1f - focus) - 0.55f) / 0.40f)
        val markerFade = maxOf(night, 1f - heroF)
        val sleeping = SentryArt.homeSleeping
        // A non-finite or near-zero scale would give empty or NaN geometry, so the pass stops
        // here.
        val k = homeFill; if (!k.isFinite() || k <= 0.01f) return
        val dw = homeDw; val dh = homeDh; val ox = homeOffX; val oy = homeOffY
        val morning = calm * 0.2f
        val t = loop(2400) * TAU

        // ── lantern: warm room fill + flame halo ─────────────────────────────
        val lx = ox + HOME_LANTERN_LOCAL.x * k
        val ly = oy + HOME_LANTERN_LOCAL.y * k
        val lantern = Offset(lx, ly)
        // The nested sines give an irregular flicker between roughly 0.58 and 1.02.
        val a1 = 0.8f + sin(t * 3f + sin(t * 5f) * 1.7f) * 0.17f + sin(t * 7f + sin(t * 2f) * 0.9f) * 0.05f
        val m = 1f + sin(TAU * loop(5200)) * 0.10f * focus + sin(TAU * loop(9000)) * 0.03f * calm
        // With ghostLit 1, a1 0.8, markerFade 0 and m 1, roomLight is 0.8. Any markerFade of 1
        // cancels it.
        val roomLight = (ghostLit * a1 * (1f - markerFade) * m).coerceIn(0f, 1f)
        if (roomLight > 0.01f) {
            val fr = 120f * k * m
            // Radii are checked before building gradients, so a tiny or non-finite scale draws
            // nothing.
            if (fr.isFinite() && fr > 1f) drawCircle(
                brush = Brush.radialGradient(listOf(lerp(palette.light, Color.White, 0.25f).copy(alpha = roomLight * 0.38f), Color.Transparent), center = lantern, radius = fr), radius = fr, center = lantern,
            )
            val fh = 26f * k * m
            if (fh.isFinite() && fh > 1f) drawCircle(
                brush = Brush.radialGradient(listOf(Color(0xFFEFFFF5).copy(alpha = roomLight * 0.55f), Color.Transparent), center = lantern, radius = fh), radius = fh, center = lantern,
            )
        }

        // ── the sun: slow breathing warm bloom ───────────────────────────────
        val sc = Offset(ox + 560f * k, oy + 700f * k); val sr = 400f * k
        if (sr.isFinite() && sr > 1f) {
            // With focus 1 and both sines at 0, alpha is 0.028 × 1 × 1 = 0.028. The clamp caps it
            // at 0.06.
            val sun = ((0.028f + (sin(TAU * loop(5200)) * focus + sin(TAU * loop(9000)) * calm) * 0.014f) * (0.35f + 0.65f * focus) * (1f - morning)).coerceIn(0f, 0.06f)
            if (sun > 0.002f) drawCircle(
                brush = Brush.radialGradient(listOf(Color(0xFFFFE9B0).copy(alpha = sun), Color.Transparent), center = sc, radius = sr), radius = sr, center = sc,
            )
        }

        // ── the dancing ghost inside the house ───────────────────────────────
        val hold = if (bgFade.from != null && bgFade.from != Tab.HOME) bgFadeP else 1f
        val danceRoom = danceA * (1f - markerFade)
        if (danceRoom > 0.001f) {
            val f = SentryArt.danceFile
            if (f != null) {
                // The identity check starts the film once per distinct file instance, so later
                // frames go on without a restart.
                if (danceFilmFor !== f) { f.start(now); danceFilmFor = f }
                f.draw(drawContext.canvas, Rect(ox, oy, ox + dw, oy + dh), danceRoom * hold, now)
            }
        }

        // ── the sleeping spirit: two drifting Z marks above the head ─────────
        // Only once night > 0.55 do the marks show, fading in from there.
        if (night > 0.55f && sleeping != null) {
            // Maps night from 0.55..1 onto 0..1 for the marks' alpha.
            val nightShow = (night - 0.55f) / 0.45f
            // Mark sizes are expressed in units of the drawn art width over 200.
            val us = dw / 200f
            val hdx = ox + HOME_SLEEP_HEAD_LOCAL.x * k; val hdy = oy + HOME_SLEEP_HEAD_LOCAL.y * k
            for (i in 0 until 2) {
                // The second mark is half a cycle behind the first. Dividing t by 2π gives back a
                // 0..1 phase.
                val ph = ((t / 6.2831855f) + i * 0.5f) % 1f
                val asec = (8f - i * 2.5f) * us
                // Over one cycle each mark rises 20 units and drifts 12 units right from its start
                // above the head.
                val p0x = (12f * ph + 16f) * us + hdx; val p0y = hdy + (-24f - 20f * ph) * us
                // The three segments trace a Z. The alpha term sin(π·ph) is zero at both ends of
                // the cycle, so marks fade in and out.
                drawPath(Path().apply { moveTo(p0x, p0y); lineTo(p0x + asec, p0y); lineTo(p0x, p0y + asec); lineTo(p0x + asec, p0y + asec) }, Color.White.copy(alpha = 0.6f * nightShow * sin(PI.toFloat() * ph)), style = Stroke(1.9f * us, cap = StrokeCap.Round))
            }
        }

        // ── ambience: floor sweep, light lines, shimmer strokes, sparkles ────
        val floorY = oy + 1170f * k
        // The floor starts at art-local y 1170. Ambience is skipped when fewer than 2 px remain
        // below it.
        if (w > 2f && h - floorY > 2f) {
            val intensity = (0.45f + 0.55f * focus) * (1f - morning * 0.5f)
            withTransform({ clipRect(0f, floorY, w, h) }) {
                // slow sweep of soft light across the floor
                val sw = w * 0.75f; if (sw > 1f) {
                    // The band starts 0.6 widths off the left edge and can move 2.2 widths, so it
                    // enters and leaves fully off screen.
                    val sx = -w * 0.6f + w * 2.2f * loop(16000)
                    drawRect(brush = Brush.horizontalGradient(0f to Color.Transparent, 0.5f to palette.light.copy(alpha = intensity * 0.05f), 1f to Color.Transparent, startX = sx, endX = sx + sw), topLeft = Offset(0f, floorY), size = Size(w, h - floorY))
                }
                // stroked light lines below the lantern
                if (roomLight > 0.01f) for (i in 0 until 15) {
                    // u runs 0..1 over the 15 lines. Lower lines sit further down, drift more and
                    // are longer.
                    val u = i / 14f
                    val yy = floorY + 3.dp.toPx() + u * (h - floorY) * 0.92f
                    val drift = sin(TAU * loop(2900) + i * 1.7f) * (1.5f + u * 5f).dp.toPx() * motion
                    val len = (3f + u * 15f).dp.toPx() * (0.75f + sin(TAU * loop(3700) + i * 2.3f) * 0.25f)
                    // Alpha falls to a quarter of its top value at the lowest line.
                    val la = (0.27f * roomLight * (1f - u * 0.75f)).coerceIn(0f, 1f)
                    if (la > 0.01f && len > 0.5f) drawLine(lerp(palette.light, Color(0xFFF2C14E), 0.45f).copy(alpha = la), lantern.copy(x = lantern.x + drift).let { Offset(it.x - len, yy) }, lantern.copy(x = lantern.x + drift).let { Offset(it.x + len, yy) }, 1.4f.dp.toPx(), cap = StrokeCap.Round)
                }
                // pulsing shimmer strokes
                ART_SHIMMER.forEach { fs ->
                    val (srcId, sOff, lat, sz, period) = fs
                    // The sixth entry is the phase. The first five are source, offset, lateness,
                    // size and period.
                    val ph = fs[5]
                    // torch lies in 0..1. Squaring it below makes the pulses sharper.
                    val torch = (sin(TAU * loop(period.toLong()) + ph * TAU) * 0.5f + 0.5f)
                    val a = ((0.04f + 0.46f * torch * torch) * intensity * (1f - lat * 0.3f)).coerceIn(0f, 1f)
                    if (a > 0.01f) {
                        // Source 0 anchors to the lantern, 1 to the sun centre, and any other
                        // value to mid-screen.
                        val bx = when (srcId.toInt()) { 0 -> lantern.x; 1 -> sc.x; else -> w * 0.5f }
                        val x = bx + sOff.dp.toPx() * (0.45f + lat * 0.9f) + sin(TAU * loop(9000) + ph * TAU) * 3.5f.dp.toPx() * motion
                        // Depth lat maps through lat^1.25 into 4%..97% of the floor height. For
                        // example, lat 1 gives 0.97.
                        val vy = floorY + (lat.toDouble().pow(1.25).toFloat() * 0.93f + 0.04f) * (h - floorY)
                        val half = (4f + lat * 30f).dp.toPx() * sz * (0.65f + torch * 0.35f)
                        // Strokes beyond 30 px outside the sides, or within 2 px of the bottom,
                        // are skipped.
                        if (x < -30f || x > w + 30f || vy > h - 2f) return@forEach
                        val col = if (srcId.toInt() == 0) lerp(palette.light, Color(0xFFF2C14E), 0.45f) else palette.light
                        drawLine(col.copy(alpha = a), Offset(x - half, vy), Offset(x + half, vy), (lat * 0.9f + 1.1f).dp.toPx(), cap = StrokeCap.Round)
                    }
                }
                // sparkles
                ART_SPARKLES.forEach { fs ->
                    val (fx, fy, size, period, ph) = fs
                    val warm = fs[5]
                    val pulse = sin(TAU * loop(period.toLong()) + ph * TAU) * 0.5f + 0.5f
                    val a = ((0.10f + 0.48f * pulse * pulse) * intensity).coerceIn(0f, 1f)
                    if (a <= 0.01f) return@forEach
                    // fx is a fraction of the full width, wobbled by up to 6 dp when motion is 1.
                    val x = fx * w + sin(TAU * loop(23000) + ph * TAU) * 6f.dp.toPx() * motion
                    val y = floorY + fy * (h - floorY)
                    if (x < -8f || x > w + 8f) return@forEach
                    val len = (2f + size * 4.5f * pulse).dp.toPx()
                    // Warmth above 0.5 picks the gold colour.
                    val col = if (warm > 0.5f) Color(0xFFF2C14E) else palette.light
                    drawLine(col.copy(alpha = a), Offset(x - len, y), Offset(x + len, y), 1.25.dp.toPx(), cap = StrokeCap.Round)
                    // A small dot marks each sparkle's centre under its horizontal streak.
                    drawCircle(col.copy(alpha = a * 0.8f), 0.9.dp.toPx(), Offset(x, y))
                }
            }
        }
    }
}
