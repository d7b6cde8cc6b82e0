/*
 * Paints the sky layers of one scene frame onto a Compose DrawScope: a cloud bank, an occasional
 * bird flock, two island ranges, horizon mist, far rain and a halo around the ghost. Every draw
 * method reads the same per-frame fields (size, horizon, daylight, weather, swipe yaw, ghost
 * position and the wall time) and writes nothing back except the island colours and the reused
 * paths. Each layer except the rain returns early on the art home or before the world is drawn.
 * Callers must assign dayLight before the cloud, bird or island passes run.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import app.ghostly.core.design.DesignTokens
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Draws the sky scene layers: clouds, birds, islands, mist, far rain and the ghost's halo.
internal class SceneFrame {
    private var artHome = false
    private var b = 0f
    private var backdropH = 0f
    private var bass = 0f
    private var beat = 0f
    private var centerX = 0f
    private var dayK = 0f
    private var drawnWorld = false
    private var ambience = 0f
    private var ember = 0f
    private var ghostLit = 0f
    private var goldVivid = 0f
    private var ghostScale = 0f
    private var ghostX = 0f
    private var ghostY = 0f
    private var height = 0f
    private var horizonY = 0f
    private var overcast = 0f
    private var rain = 0f
    private var hoverK = 0f
    private var vivid = 0f
    private var width = 0f
    /**
     * Time base for all animation: cloud drift, bird slots and mist loops are derived from its
     * remainders.
     */
    private var wall = 0L
    private var yaw = 0f
    private var design = DesignTokens()
    private var motion = 0f

    // Paths rebuilt every frame, reused here instead of allocating new ones per draw.
    private val birdPath = Path()
    /**
     * Two paths per island range: index 0 and 2 are filled, 1 and 3 are stroked as rims.
     */
    private val isles = Array(4) { Path() }

    /**
     * Read by the cloud and bird passes, so it must be assigned first or they throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var dayLight: DayLight
    private var zoom = 0f
    /**
     * Recomputed on every drawIslands call, even when the ranges are not drawn.
     */
    private var farIsle = Color.Transparent
    private var nearIsle = Color.Transparent

    // Far cloud bank: a loopable band of soft puffs drifting slowly with time and the swipe, clipped to the
    // sky above the horizon. Dawn/golden light warms it, day whitens it, overcast greys, enlarges and
    // thickens it.
    private fun DrawScope.drawClouds() {
        // Cloud AMOUNT driven by overcast alone -> ~34% of the bank on a clear sky, all of it under heavy
        // overcast.
        val coverage = 0.34f + 0.66f * overcast
        if (artHome || !drawnWorld || horizonY <= 0f || coverage <= 0.01f) return
        // Bounded to the sky band: everything here is painted ABOVE the horizon.
        val w = width
        val h = horizonY
        clipRect(0f, 0f, w, h) {
            // Warm with the dawn/golden sun, muted back toward chalk; overcast pulls toward a grey deck.
            val morningC = lerp(Color.White, lerp(Color(0xFFFFC2A0), Color(0xFFFFB0C4), dayLight.morning), dayLight.golden * 0.75f)
            val dayCloud = muted(morningC, goldVivid)
            val stormCloud = lerp(Color(0xFF2B303B), Color(0xFF7F8894), dayK)
            val baseCloud = lerp(lerp(Color(0xFF3A404C), dayCloud, dayK), stormCloud, overcast * 0.7f)
            val tint = ColorFilter.tint(baseCloud, BlendMode.Modulate)
            val spread = 3.8f                                                       // loopable travel range (norm)
            // Cycles from 0 to 3.8 once every 4,000,000 units of wall, matching the wrap range
            // below, so the loop has no jump.
            val drift = (wall % 4_000_000L) / 4_000_000f * spread
            // For example, with 12 entries and a clear sky, 12 × 0.34 = 4.08 gives 4 clouds; at
            // least one is always drawn.
            val n = (CLOUDS.size * coverage).toInt().coerceIn(1, CLOUDS.size)
            // Alpha scales with daylight and overcast: a deep overcast day thickens the deck vs a clear one.
            val cAlpha = (0.30f + dayK * 0.55f) * (0.6f + overcast * 0.4f)
            for (i in 0 until n) {
                val c = CLOUDS[i]
                // Parallax drift: the bank shifts laterally with the swipe, wrapped around the loop.
                var pos = ((c[0] + drift - yaw * 0.4f) % spread + spread) % spread
                if (pos > 2.2f) pos -= spread
                val px = centerX + (pos - 0.5f) * w * zoom
                val py = screenY(c[1] * (1f - overcast * 0.35f))
                val s = c[2].dp.toPx() * zoom * (1f + overcast * 0.5f)             // LARGER as it fills in
                // Skips clouds whose puffs would lie wholly outside the width.
                if (px < -s * 1.4f || px > w + s * 1.4f) continue
                // 5 overlapping squashed soft puffs build one cloud.
                for (m in 0 until 5) {
                    val u = (m - 2).toFloat()                                   // -2..2 across the cloud
                    val mx = px + u * s * 0.28f + sin(c[3] * 40f + m) * s * 0.06f
                    val my = py - (1f - abs(u) / 2f) * s * 0.12f + cos(c[3] * 17f + m) * s * 0.03f
                    // The middle puff (u = 0) is tallest and widest at 0.36 s; the two edge puffs
                    // shrink to 0.26 s.
                    val ms = s * (0.26f + (1f - abs(u) / 2f) * 0.10f)
                    withTransform({
                        translate(mx, my)
                        // Scales the unit circle below into an ellipse ms wide and 0.62 ms tall.
                        scale(ms, ms * 0.62f, Offset.Zero)
                    }) { drawCircle(CLOUD_PUFF, radius = 1f, center = Offset.Zero, alpha = cAlpha.coerceIn(0f, 1f), colorFilter = tint) }
                }
            }
        }
    }

    // Distant birds — a small flock crossing the sky now and then, seeded per time slot. Night and heavy
    // rain hide them.
    private fun DrawScope.drawBirds() {
        val fair = smooth((dayK + dayLight.golden * 0.25f - 0.2f) / 0.4f)
        val clear = fair * (1f - smooth((rain - 0.3f) / 0.4f))
        if (artHome || !drawnWorld || clear <= 0.01f || horizonY <= 60.dp.toPx()) return
        val seg = wall / 41_000L
        // The flock flies only while t < 1, which is the first 24,000 of each 41,000 units,
        // leaving a gap between crossings.
        val t = (wall % 41_000L) / 24_000f
        // Seeding from the slot gives the same flock on every frame of that slot; keep the order
        // of the draws below, or the flock changes between frames.
        val sr = Random((seg * 7919L + 13L).toInt())
        // About one slot in four has no flock.
        if (t >= 1f || sr.nextFloat() >= 0.75f) return
        val rightward = sr.nextBoolean()
        val n = 3 + sr.nextInt(5) // 3-7 birds
        val y0 = 0.45f + sr.nextFloat() * 0.35f
        val span = width * 1.4f
        // Over t from 0 to 1 the lead bird travels 1.4 widths, from 0.2 width off one edge to 0.2
        // width past the other.
        val x0 = if (rightward) -0.2f * width + span * t else 1.2f * width - span * t
        // One rounded chevron per bird in a V formation, wings flapping slightly out of phase.
        val wingSpan = (5.5f + sr.nextFloat() * 2.5f).dp.toPx() * zoom
        val gritC = lerp(BIRD, Color(0xFF3B2A2E), dayLight.golden * 0.6f).copy(alpha = clear * 0.78f)
        repeat(n) { i ->
            val lead = ((i + 1) / 2).toFloat()
            val side = if (i % 2 == 0) 1f else -1f
            val bx = x0 - (if (rightward) 1f else -1f) * lead * wingSpan * 3.2f + sin(i * 2.3f) * wingSpan
            val by = screenY(y0) + side * lead * wingSpan * 1.9f + wave(3_100L, i * 0.21f) * wingSpan * 0.6f * motion
            val flap = sin((TAU * (loop(520L + i * 37L) + i * 0.17f)).toFloat())
            birdPath.reset()
            // With flap in -1..1 the tips move from 0.7 wingSpan above the body to 0.4 wingSpan
            // below it.
            val wingTip = -wingSpan * (0.15f + 0.55f * flap)
            birdPath.moveTo(bx - wingSpan, by + wingTip)
            birdPath.quadraticTo(bx - wingSpan * 0.45f, by - wingSpan * 0.1f - flap * wingSpan * 0.35f, bx, by)
            birdPath.quadraticTo(bx + wingSpan * 0.45f, by - wingSpan * 0.1f - flap * wingSpan * 0.35f, bx + wingSpan, by + wingTip)
            drawPath(birdPath, gritC, style = Stroke(width = 1.4f.dp.toPx() * (0.8f + zoom * 0.2f), cap = StrokeCap.Round))
        }
    }

    // Far and near island ranges on the horizon: palette-tinted by night, muted blue-greys by day.
    private fun DrawScope.drawIslands() {
        // Night colour blends the off-palette tones toward the palette by ambience, then daylight
        // pulls it toward the muted day tone, less so under overcast.
        farIsle = lerp(lerp(OFF_ISLAND, OFF_SKY_HORIZON, 0.45f), lerp(palette.island, palette.skyHorizon, 0.4f), ambience)
            .let { lerp(it, muted(DAY_FAR_ISLE, vivid), dayK * (1f - overcast * 0.3f)) }
        nearIsle = lerp(lerp(OFF_ISLAND, palette.island, ambience), muted(DAY_ISLAND, vivid), dayK * (1f - overcast * 0.3f))
        if (artHome || !drawnWorld) return
        val h = horizonY
        if (h <= 0f || h >= height) return                       // horizon outside the frame -> no land
        isle(isles[0], isles[1], FAR_ISLES, 0.78f)              // far range
        // Drawn after the far range so the near land covers it.
        isle(isles[2], isles[3], NEAR_ISLES, 1f)                // near range (in front)
        // each range filled, with a faint rim line along its top edge.
        drawPath(isles[0], farIsle)
        drawPath(isles[1], palette.light.copy(alpha = ambience * 0.10f), style = Stroke(width = 0.8.dp.toPx()))
        drawPath(isles[2], nearIsle)
        drawPath(isles[3], palette.light.copy(alpha = ambience * 0.16f), style = Stroke(width = 0.9.dp.toPx()))
    }

    // Mist wisps — soft squashed haze that hugs the horizon, clipped to just below it.
    private fun DrawScope.drawMist() {
        if (artHome || !drawnWorld || horizonY <= 0f) return
        val w = width
        val h = horizonY
        // The extra 4 dp lets the lower edge of the wisps spill just past the horizon.
        clipRect(0f, 0f, w, h + 4.dp.toPx()) {
            // Palette-tinted haze, whitened by day.
            val haze = lerp(lerp(Color(0xFFB8C0D4), palette.halo, ambience), Color.White, dayK * 0.5f)
            // A unit-radius gradient at the origin; the transform below stretches it into each
            // wisp.
            val mistHaze = Brush.radialGradient(
                listOf(haze, Color.Transparent),
                center = Offset.Zero, radius = 1f,
            )
            repeat(5) { i ->
                // very slow drift along the yaw axis so it flows with the swipe.
                val u = (i * 0.31f + loop(70_000 + i * 13_000L) * 1.6f - yaw * 0.9f)
                // Wraps into -0.3..1.3, so a wisp leaves one side before it reappears on the
                // other.
                val uu = ((u % 1.6f) + 1.6f) % 1.6f - 0.3f
                val cxm = centerX + (uu - 0.5f) * w * zoom
                // Widths cycle through 170, 230 and 290 dp, and heights alternate between 22 and
                // 30 dp.
                val mw = (170 + (i % 3) * 60).dp.toPx() * zoom
                val mh = (22 + (i % 2) * 8).dp.toPx() * zoom
                // Intensity rises with ambience and overcast, breathing slowly per wisp.
                val a = (0.07f + ambience * 0.07f + overcast * 0.08f) * (0.6f + 0.4f * wave(9_000L + i * 700L, i * 0.2f))
                val mxm = cxm
                // Each later wisp sits 3 dp × zoom higher, stacking the haze upward from 5 dp
                // under the horizon.
                val mym = h - 5.dp.toPx() - i * 3.dp.toPx() * zoom
                val tbHalo = mistHaze
                withTransform({
                    translate(mxm, mym)
                    scale(mw, mh, Offset.Zero)
                }) { drawCircle(brush = tbHalo, radius = 1f, center = Offset.Zero, alpha = a) }
            }
        }
    }

    // Distant rain layer, clipped to the sky above the horizon (to the backdrop height on the art home).
    private fun DrawScope.drawRainFar() {
        // Unlike the other layers, this one also draws on the art home.
        if (!drawnWorld || horizonY <= 0f) return
        val w = width
        val h = if (artHome) backdropH else horizonY
        clipRect(0f, 0f, w, h) {
            rainLayer(0)
        }
    }

    // Soft halo around the ghost (palette-tinted, warmed by the ember) — brightens with the beat and as the
    // ghost hovers, and grows with the bass.
    private fun DrawScope.drawHalo() {
        // Blends from the off tone toward the palette halo as the ghost lights up, then toward a
        // warm tint with the ember.
        val gold = lerp(lerp(OFF_HALO, palette.halo, ghostLit), Color(0xFFFF9AA9), ember * 0.7f)
        // The beat multiplies the whole sum by up to 1.5, while hovering adds a flat 0.05 after
        // that.
        val a = ((0.3f + 0.06f * wave(3_000L)) * ghostLit + 0.12f + b * 0.1f * (0.5f + 0.5f * wave(1_200L))) * (1f + beat * 0.5f) + hoverK * 0.05f
        val peak = design.halo * a
        // The radius follows the ghost's scale; full bass widens it by 4%.
        val r = ghostScale * 0.87f * (1f + bass * 0.04f)
        // NaN fails both comparisons and infinity fails the first, so only finite radii above one
        // pixel are drawn.
        if (!artHome && drawnWorld && abs(r) <= Float.MAX_VALUE && r > 1f) { // finite, visible radius only
            drawCircle(
                Brush.radialGradient(
                    0f to gold.copy(alpha = peak.coerceIn(0f, 1f)),
                    0.45f to gold.copy(alpha = (peak * 0.31f).coerceIn(0f, 1f)),  // extended diffuse mid-falloff
                    1f to Color.Transparent,
                    center = Offset(ghostX, ghostY),
                    radius = r,
                ),
                radius = r,
                center = Offset(ghostX, ghostY),
            )
        }
    }
}
