/*
 * Paints an animated sky-and-water backdrop behind page content, and lets elements anywhere in the
 * tree feed it their positions. Seeded Random instances build fixed element tables once, when the
 * file's top-level values initialise, so every run gets the same layout; RAYS is derived from
 * CURTAINS. The nightSky and nightGhost modifiers write root-space rectangles into the NightState
 * exposed by LocalNight, and nightColor reads that state's energy to desaturate content.
 * NightScene turns orb state, hover, press, music and page changes into animated values, copies
 * its inputs into a remembered SceneFrame on every recomposition, and on each draw samples that
 * frame and then draws it beneath the content.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp

import app.ghostly.ui.Tab
import app.ghostly.ui.stage.LocalStage
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.LocalDesign
import app.ghostly.ui.theme.LocalReduceMotion
import app.ghostly.ui.theme.Motion

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

private const val STAR_TILE = 1.7f    // horizontal span of the star field
/**
 * RAIN draws each drop's x from 0 up to RAIN_TILE, the same way STARS uses STAR_TILE.
 */
private const val CLOUD_TILE = 3.8f
private const val RAIN_TILE = 1.5f

// Parallax depth per layer.
private const val DEPTH_STARS = 0.22f
private const val DEPTH_MOON = 0.30f
private const val DEPTH_AURORA = 0.50f
private const val DEPTH_FAR_ISLES = 0.78f
private const val DEPTH_NEAR_ISLES = 1.0f

private const val AURORA_PAD = 0.4f

/**
 * Length of one page-to-page travel run of the move clock; NightScene uses 220 ms instead when
 * reduced motion is on.
 */
const val TRAVEL_MS = 950
internal const val WAKE_FILM_MS = 1188f

/**
 * As a static local, providing a different NightState invalidates the whole provided subtree
 * instead of tracking individual readers; without a provider, reads fall back to the NightState
 * built by the factory.
 */
val LocalNight: ProvidableCompositionLocal<NightState> = staticCompositionLocalOf { NightState() }
/**
 * When false, nightSky and nightGhost register no layout anchors; nightGhost still handles taps
 * and semantics.
 */
val LocalAnchorsActive: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

internal val OFF_SKY_TOP = Color(0xFF08090C)
internal val OFF_SKY_MID = Color(0xFF0E1015)
internal val OFF_SKY_HORIZON = Color(0xFF171A21)
internal val OFF_WATER_TOP = Color(0xFF0A0B0E)
internal val OFF_WATER_BOTTOM = Color(0xFF040406)
internal val OFF_ISLAND = Color(0xFF0B0C10)
internal val OFF_LIGHT = Color(0xFFC3C9D6)
internal val OFF_HALO = Color(0xFFC8CCD8)
internal val MOON = Color(0xFFD9DFEB)
internal val MOONLIGHT = Color(0xFFDFE5F2)
internal val OFF_GHOST = Color(0xFFB3B8C4)

/**
 * Shapes the raw travel progress in NightScene's graphicsLayer before the swell and blur are
 * computed from it.
 */
val TRAVEL = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

// The base curtains, followed by shifted copies of curtains 0, 2 and 4.
internal val CURTAINS: List<Curtain> = run {
    // Each entry ends with a selector lambda that reads cold, warm or main from its argument. The
    // three entries with rays = true (indices 4, 5 and 8) are the ones RAYS expands.
    val base = listOf(
        Curtain(-0.15f, 0.52f, 0.33f, 0.64f, 0.05f, 0.17f, 0.62f, false) { it.cold },
        Curtain(1.3f, 2.05f, 0.31f, 0.6f, 0.05f, 0.29f, 0.6f, false) { it.cold },
        Curtain(0.36f, 1.12f, 0.34f, 0.62f, 0.06f, 0.61f, 0.8f, false) { it.warm },
        Curtain(-0.75f, -0.02f, 0.32f, 0.6f, 0.06f, 0.47f, 0.7f, false) { it.warm },
        Curtain(-0.06f, 1.06f, 0.22f, 0.74f, 0.07f, 0.38f, 0.95f, true) { it.main },
        Curtain(0.98f, 1.95f, 0.25f, 0.7f, 0.07f, 0.83f, 0.85f, true) { it.main },
        Curtain(1.95f, 2.75f, 0.33f, 0.62f, 0.06f, 0.11f, 0.78f, false) { it.warm },
        Curtain(2.45f, 3.2f, 0.31f, 0.64f, 0.05f, 0.71f, 0.62f, false) { it.cold },
        Curtain(1.85f, 3.05f, 0.23f, 0.72f, 0.07f, 0.53f, 0.92f, true) { it.main },
    )
    // The copies keep lift, height, amp, alpha, rays and pick, so the copies of base[4] also grow
    // rays.
    val repeated = listOf(base[0], base[2], base[4])
    // Three offsets times three curtains add nine copies, giving 18 entries in all. Copy set i
    // adds (i + 1) * 0.13 to the seed, so base[0] (seed 0.17) gets 0.30 at dx -1.9, 0.43 at dx
    // 3.45 and 0.56 at dx 4.5, which keeps copies from moving in step with their source.
    base + listOf(-1.9f, 3.45f, 4.5f).flatMapIndexed { i, dx ->
        repeated.map {
            Curtain(it.x0 + dx, it.x1 + dx, it.lift, it.height, it.amp, it.seed + (i + 1) * 0.13f, it.alpha, it.rays, it.pick)
        }
    }
}

internal val STARS: List<Star> = run {
    // A fixed seed makes the star field identical on every run; the draws are consumed in order,
    // so reordering the fields below reshuffles every star.
    val rnd = Random(11)
    // Per star: x in 0..1.7, a value in 0.05..1.02, a value in 0.5..1.35, a value in 0..1, an int
    // from 2 to 4, and a flag. The flag is set where i % 19 == 4, which is i = 4, 23, 42 and 61,
    // so four stars carry it.
    List(78) { i ->
        Star(
            rnd.nextFloat() * STAR_TILE,
            rnd.nextFloat() * 0.97f + 0.05f,
            rnd.nextFloat() * 0.85f + 0.5f,
            rnd.nextFloat(),
            rnd.nextInt(3) + 2,
            i % 19 == 4,
        )
    }
}

/**
 * Must stay declared after CURTAINS, because top-level values initialise in file order and this
 * reads CURTAINS.
 */
internal val RAYS: List<Ray> = run {
    val rnd = Random(5)
    CURTAINS.filter { it.rays }.flatMap { c ->
        val n = ((c.x1 - c.x0) * 22f).toInt()
        List(n) { j ->
            Ray(
                c,
                c.x0 + (j + 0.25f + rnd.nextFloat() * 0.5f) / n * (c.x1 - c.x0),
                rnd.nextFloat() * 1.4f + 1f,
                rnd.nextFloat() * 0.3f + 0.42f,
                rnd.nextFloat(),
            )
        }
    }
}

// Triples of x, height, width.
internal val FAR_ISLES = floatArrayOf(
    0.16f, 0.11f, 0.02f, 1.02f, 0.17f, 0.03f, 1.55f, 0.14f, 0.024f, -0.42f, 0.16f, 0.026f,
    2.05f, 0.15f, 0.028f, 2.62f, 0.12f, 0.022f, 3.2f, 0.18f, 0.03f,
)
/**
 * Uses the same x, height, width triples as FAR_ISLES: eight triples here against seven there, so
 * the array length has to stay a multiple of three.
 */
internal val NEAR_ISLES = floatArrayOf(
    -0.04f, 0.15f, 0.036f, 0.9f, 0.09f, 0.022f, 1.32f, 0.19f, 0.042f, 1.9f, 0.12f, 0.03f,
    2.4f, 0.16f, 0.038f, 2.95f, 0.1f, 0.026f, 3.45f, 0.2f, 0.044f, 4.0f, 0.13f, 0.032f,
)

internal val MILKY: List<FloatArray> = run {
    val rnd = Random(41)
    List(110) {
        // The sum of three uniforms minus 1.5, divided by 1.5, lands in -1..1 and clusters near 0,
        // a bell-like spread.
        val d = (rnd.nextFloat() + rnd.nextFloat() + rnd.nextFloat() - 1.5f) / 1.5f
        // The third value is capped by 1 - |d| / 2, so at d = ±1 it reaches at most 0.5, while at
        // d = 0 it can reach 1.
        floatArrayOf(rnd.nextFloat(), d, rnd.nextFloat() * (1f - abs(d) * 0.5f), rnd.nextFloat())
    }
}

internal val FIREFLIES = floatArrayOf(
    -0.35f, -0.16f, 0.46f, -0.26f, 0.57f, 0.22f, -0.47f, 0.33f, 0.24f, -0.46f, -0.16f,
    0.59f, 0.71f, -0.04f, -0.59f, 0.03f, 0.37f, 0.67f, -0.08f, -0.62f,
)

internal val MOON_RAYS: List<FloatArray> = run {
    val rnd = Random(23)
    // The first value spaces the 11 entries evenly by 360 / 11 ≈ 32.7, then nudges each forward by
    // up to 14; i = 10 lands in 327.3..341.3, so all values stay below 360.
    List(11) { i ->
        floatArrayOf(
            i * 360f / 11f + rnd.nextFloat() * 14f,
            rnd.nextFloat() * 0.6f + 0.55f,
            rnd.nextFloat() * 0.8f + 0.6f,
            rnd.nextFloat(),
        )
    }
}

internal val DAY_SKY_TOP = Color(0xFF3F7CC4)
internal val DAY_SKY_MID = Color(0xFF7DB3E3)
internal val DAY_SKY_HORIZON = Color(0xFFCFE5F3)
internal val DAWN_SKY_MID = Color(0xFFE59AB4)
internal val DAWN_SKY_HORIZON = Color(0xFFFFC890)
internal val DUSK_SKY_MID = Color(0xFFD9707A)
internal val DUSK_SKY_HORIZON = Color(0xFFFFA45E)
internal val GOLD_SKY_TOP = Color(0xFF3A4884)
internal val OVERCAST_TOP = Color(0xFF6E7987)
internal val OVERCAST_MID = Color(0xFF8E98A5)
internal val OVERCAST_HORIZON = Color(0xFFABB3BD)
internal val DAY_WATER_TOP = Color(0xFF5A8EBE)
internal val DAY_WATER_BOTTOM = Color(0xFF1E4466)
internal val DAY_ISLAND = Color(0xFF34503F)
internal val DAY_FAR_ISLE = Color(0xFF7091A3)
internal val SUN = Color(0xFFFFF3D2)
internal val SUN_LOW = Color(0xFFFFA45A)
internal val BIRD = Color(0xFF29323D)

internal val CLOUDS: List<FloatArray> = run {
    // Per cloud: the first value is i * 0.42 - 0.6 plus up to 0.2, running from -0.6..-0.4 at i =
    // 0 up to 2.76..2.96 at i = 8. After it come a value in 0.42..0.84, one in 120..230 and one in
    // 0..1.
    val rnd = Random(73)
    List(9) { i ->
        floatArrayOf(
            i * 0.42f - 0.6f + rnd.nextFloat() * 0.2f,
            rnd.nextFloat() * 0.42f + 0.42f,
            rnd.nextFloat() * 110f + 120f,
            rnd.nextFloat(),
        )
    }
}

/**
 * Centred on the origin with radius 1, so it only covers a puff when the canvas is translated and
 * scaled to that puff's centre and size.
 */
internal val CLOUD_PUFF: Brush = Brush.radialGradient(
    0f to Color.White,
    0.55f to Color.White.copy(alpha = 0.8f),
    1f to Color.Transparent,
    center = Offset.Zero,
    radius = 1f,
)

// Every third drop is a heavy one: shorter range, longer streak.
internal val RAIN: List<FloatArray> = run {
    val rnd = Random(61)
    // i % 3 == 0 marks 57 of the 170 drops as heavy. Heavy drops take a third value in 620..880
    // against 1050..1500 for light ones, a fourth in 16..25 against 6..11, and 1 rather than 0 in
    // the last slot.
    List(170) { i ->
        val heavy = i % 3 == 0
        floatArrayOf(
            rnd.nextFloat() * RAIN_TILE,
            rnd.nextFloat(),
            if (heavy) rnd.nextFloat() * 260f + 620f else rnd.nextFloat() * 450f + 1050f,
            if (heavy) rnd.nextFloat() * 9f + 16f else rnd.nextFloat() * 5f + 6f,
            if (heavy) 1f else 0f,
        )
    }
}

internal val GLITTER: List<FloatArray> = run {
    val rnd = Random(17)
    // The second value, the sum of two uniforms minus 1, is triangular on -1..1 and peaks at 0;
    // the last value lies in 900..2500.
    List(64) {
        floatArrayOf(
            rnd.nextFloat(),
            rnd.nextFloat() + rnd.nextFloat() - 1f,
            rnd.nextFloat() + 0.5f,
            rnd.nextFloat(),
            rnd.nextFloat() * 1600f + 900f,
        )
    }
}

internal val ART_SPARKLES: List<FloatArray> = run {
    val rnd = Random(71)
    // The last value is 1 with probability 0.4; the fourth lies in 1400..3400.
    List(38) {
        floatArrayOf(
            rnd.nextFloat(),
            rnd.nextFloat(),
            rnd.nextFloat() * 0.6f + 0.4f,
            rnd.nextFloat() * 2000f + 1400f,
            rnd.nextFloat(),
            if (rnd.nextFloat() < 0.4f) 1f else 0f,
        )
    }
}

internal val ART_SHIMMER: List<FloatArray> = run {
    val rnd = Random(83)
    List(46) { i ->
        val band = when {
            i < 18 -> 0f
            i < 34 -> 1f
            else -> 2f
        }
        // A triangular offset within ±95, widened to ±340 in band 2.
        val offset = (rnd.nextFloat() + rnd.nextFloat() - 1f) * (if (band == 2f) 340f else 95f)
        // pow(0.8) skews the third value upward a little, e.g. 0.5 becomes about 0.574.
        floatArrayOf(
            band,
            offset,
            rnd.nextFloat().pow(0.8f),
            rnd.nextFloat() * 0.9f + 0.6f,
            rnd.nextFloat() * 2200f + 1600f,
            rnd.nextFloat(),
        )
    }
}

internal val SUB_SPARKLES: List<FloatArray> = run {
    val rnd = Random(97)
    // The last four values are drawn exactly as in ART_SPARKLES; only the first two differ, lying
    // in 60..1060 and 640..1250.
    List(14) {
        floatArrayOf(
            rnd.nextFloat() * 1000f + 60f,
            rnd.nextFloat() * 610f + 640f,
            rnd.nextFloat() * 0.6f + 0.4f,
            rnd.nextFloat() * 2000f + 1400f,
            rnd.nextFloat(),
            if (rnd.nextFloat() < 0.4f) 1f else 0f,
        )
    }
}

internal val WAVELETS: List<FloatArray> = run {
    val rnd = Random(29)
    List(34) {
        // The second value spans 0..1.4 rather than 0..1.
        floatArrayOf(rnd.nextFloat(), rnd.nextFloat() * 1.4f, rnd.nextFloat() * 0.8f + 0.6f, rnd.nextFloat())
    }
}

internal val REEDS: List<FloatArray> = run {
    val rnd = Random(53)
    // The first value alternates -1 and 1 by parity, giving 11 entries each; the last cycles 0, 1,
    // 2 through i % 3, and the second and third lie in 2..64 and 60..155.
    List(22) { i ->
        floatArrayOf(
            if (i % 2 == 0) -1f else 1f,
            rnd.nextFloat() * 62f + 2f,
            rnd.nextFloat() * 95f + 60f,
            rnd.nextFloat() * 0.35f + 0.15f,
            rnd.nextFloat(),
            (i % 3).toFloat(),
        )
    }
}

/**
 * Five hand-placed entries of five values each; two of them carry 1 in the last slot.
 */
internal val LILIES: List<FloatArray> = listOf(
    floatArrayOf(0.13f, 0.3f, 26f, 20f, 1f),
    floatArrayOf(0.25f, 0.38f, 18f, 140f, 0f),
    floatArrayOf(0.84f, 0.25f, 22f, 250f, 1f),
    floatArrayOf(0.93f, 0.34f, 15f, 70f, 0f),
    floatArrayOf(0.06f, 0.45f, 20f, 300f, 0f),
)

internal val LILY_PAD = Color(0xFF2F5C3F)
internal val LILY_PAD_NIGHT = Color(0xFF0E1814)
internal val REED_DAY = Color(0xFF203427)
internal val REED_NIGHT = Color(0xFF06080A)

// Unit wedge opening to the right from the origin.
internal val WEDGE: Path = Path().apply {
    moveTo(0f, 0f)
    lineTo(1f, -1f)
    lineTo(1f, 1f)
    close()
}

/**
 * Runs from y 0 to 1: clear at 0, peaking at 55% white at 0.82, then clear again at 1, so it must
 * be scaled to each ray's length.
 */
internal val RAY_FADE: Brush = Brush.verticalGradient(
    0f to Color.Transparent,
    0.82f to Color.White.copy(alpha = 0.55f),
    1f to Color.Transparent,
    startY = 0f,
    endY = 1f,
)

/**
 * Unit radius at the origin, like CLOUD_PUFF, so drawing code has to scale and translate it onto
 * each dot.
 */
internal val DOT_GLOW: Brush = Brush.radialGradient(
    listOf(Color.White.copy(alpha = 0.55f), Color.Transparent),
    center = Offset.Zero,
    radius = 1f,
)

/**
 * Passing clipBounds = false returns the element's full rectangle in root coordinates, even where
 * an ancestor clips it.
 */
private fun LayoutCoordinates.rootRect(): Rect = findRootCoordinates().localBoundingBoxOf(this, false)

/** Registers the bottom edge of this element as the horizon of the sky for [key]. */
fun Modifier.nightSky(key: Any, yaw: Float = 0f, zoom: Float = 1f): Modifier = composed {
    val night = LocalNight.current
    if (LocalAnchorsActive.current) {
        onGloballyPositioned {
            val horizon = it.rootRect().bottom
            val anchor = night.skies[key]
            if (anchor == null || anchor.horizon != horizon || anchor.yaw != yaw || anchor.zoom != zoom) {
                night.skies[key] = SkyAnchor(horizon, yaw, zoom)
            }
        }
    } else {
        this
    }
}

/** Marks this element as the tap target of the ghost for [key]; tapping it pokes the ghost. */
fun Modifier.nightGhost(key: Any, label: String? = null, onTap: (() -> Unit)? = null): Modifier = composed {
    val night = LocalNight.current
    val reduce = LocalReduceMotion.current
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val onPage = night.page == key
    val wantAnchors = LocalAnchorsActive.current
    LaunchedEffect(hovered, pressed, onPage) {
        if (onPage) {
            night.rig.hover = hovered
            night.rig.pressed = pressed
        }
    }
    (if (wantAnchors) {
        onGloballyPositioned { c ->
            val r = c.rootRect()
            // As in nightSky, the root rectangle is stored only when it differs from the stored
            // one.
            if (night.ghosts[key] != r) night.ghosts[key] = r
        }
    } else {
        this
    })
        .semantics {
            // Without a label no content description or button role is added.
            if (label != null) {
                contentDescription = label
                role = Role.Button
            }
        }
        .pointerHoverIcon(PointerIcon.Hand)
        .hoverSound()
        .clickable(interactionSource = interaction, indication = null) {
            onTap?.invoke()
            night.rig.poke(scope, reduce)
        }
}

/** Desaturates the content as the scene's energy drops, never below [floor]. */
fun Modifier.nightColor(floor: Float = 0f): Modifier = composed {
    val night = LocalNight.current
    val paint = remember { Paint() }
    val matrix = remember { ColorMatrix() }
    drawWithContent {
        val sat = (floor + (1f - floor) * night.energy).coerceIn(0f, 1f)
        // At or near full saturation the content is drawn straight through, with no offscreen
        // layer.
        if (sat >= 0.995f) {
            drawContent()
        } else {
            // The remembered Paint and ColorMatrix are reused on each draw; saveLayer renders the
            // content offscreen and restore composites it through the saturation filter, so the
            // two calls must stay paired.
            matrix.setToSaturation(sat)
            paint.colorFilter = ColorFilter.colorMatrix(matrix)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), paint)
            drawContent()
            drawContext.canvas.restore()
        }
    }
}

/**
 * Hue in degrees from max-min chroma; when chroma is below 0.04 the colour is too close to grey
 * for a stable hue and the fallback is returned. Pure red gives 0. Magenta (1, 0, 1) takes the red
 * branch: -1 % 6 = -1, times 60 is -60, which wraps to 300.
 */
internal fun hueOf(c: Color, fallback: Float): Float {
    val mx = max(c.red, max(c.green, c.blue))
    val d = mx - min(c.red, min(c.green, c.blue))
    if (d < .04f) return fallback
    val h = when (mx) {
        c.red -> ((c.green - c.blue) / d) % 6f
        c.green -> (c.blue - c.red) / d + 2f
        else -> (c.red - c.green) / d + 4f
    } * 60f
    return (h + 360f) % 360f
}

/**
 * Wraps the hue into 0..360, e.g. -30 becomes 330, and clamps s, v and a, because Color.hsv
 * rejects values outside those ranges.
 */
internal fun hsv(h: Float, s: Float, v: Float, a: Float = 1f): Color =
    Color.hsv((h % 360f + 360f) % 360f, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f), a.coerceIn(0f, 1f))

/**
 * Greys the colour by Rec. 601 luma with blue raised by 4%, then blends back toward the original:
 * vivid 0 gives the grey, 1 the untouched colour.
 */
internal fun muted(c: Color, vivid: Float): Color {
    val l = c.red * .299f + c.green * .587f + c.blue * .114f
    return lerp(Color(l, l, l * 1.04f, c.alpha), c, vivid.coerceIn(0f, 1f))
}

/** Smoothstep on 0..1. */
internal fun smooth(x: Float): Float {
    val t = x.coerceIn(0f, 1f)
    return t * t * (3f - t * 2f)
}

/**
 * Draws the scene full-size under content, which Box stacks on top. Each recomposition refreshes
 * the frame's inputs; each draw samples time and the animated values, then paints.
 */
@Composable
fun NightScene(
    night: NightState,
    orb: OrbState,
    page: Any,
    modifier: Modifier = Modifier,
    blood: Float = 0f,
    danceMusic: Boolean = false,
    musicPlaying: () -> Boolean = { false },
    content: @Composable BoxScope.() -> Unit,
) {
    loadSentryArt()
    loadSentryHomeArt()
    loadPageBgArt()
    loadHomeAnimArt()
    val c = Ghost.colors
    val reduce = LocalReduceMotion.current
    val geo = LocalDesign.current
    val disclosure = LocalStage.current
    val time = LocalAmbientTime.current
    // The palette is rebuilt only when the accent colour changes.
    val lp = remember(c.accent) { NightPalette(c.accent) }
    val rig = night.rig
    val scope = rememberCoroutineScope()
    val safeTopPx = WindowInsets.safeDrawing.getTop(LocalDensity.current).toFloat()
    // Runs after each committed composition, so nightGhost's onPage check compares against the
    // page that was actually shown.
    SideEffect { night.page = page }

    // Energy: 2s rise on connect, 1.3s release otherwise.
    val connected = orb == OrbState.CONNECTED
    // The State object itself is kept, not delegated, so that NightState and the Canvas can read
    // the current value without recomposing this function.
    val energy = animateFloatAsState(
        if (connected) 1f else 0f, tween(if (connected) 2000 else 1300, easing = Motion.easeInOut),
    )
    night.energySource = energy
    val heroFade by animateFloatAsState(
        if (connected) 1f else 0f, tween(600, easing = Motion.easeInOut), label = "heroFade",
    )
    val connecting by animateFloatAsState(
        if (orb == OrbState.CONNECTING) 1f else 0f, Motion.quick(500),
    )
    val errorTint by animateFloatAsState(
        if (orb == OrbState.ERROR) 1f else 0f, Motion.quick(500),
    )
    val hoverT by animateFloatAsState(
        if (rig.hover) 1f else 0f, Motion.quick(300),
    )
    val pressDim by animateFloatAsState(
        if (rig.pressed) 0.93f else 1f, Motion.bouncy(),
    )

    // This greeting uses false and 1200; the connect greeting below uses true and 1600. The
    // orb-keyed effect re-runs on every orb change but greets only when connected.
    LaunchedEffect(rig.hover) {
        if (rig.hover && !reduce) rig.greet(scope, false, 1200L)
    }
    LaunchedEffect(orb) {
        if (connected && !reduce) rig.greet(scope, true, 1600L)
    }

    // Both derivations are remembered per stage object, so a new stage rebuilds them. song is
    // "artist|title", or empty when there is no track.
    val musicOn by remember(disclosure) {
        derivedStateOf { disclosure?.track?.value?.playing == true }
    }
    val song by remember(disclosure) {
        derivedStateOf { disclosure?.track?.value?.let { "${it.artist}|${it.title}" } ?: "" }
    }
    val replayMs = if (reduce) 0 else geo.outfitReplayMs
    var outfitOff by remember { mutableStateOf(false) }
    var lastSong by remember { mutableStateOf<String?>(null) }
    // A change of song while music plays switches the lights off for replayMs.
    LaunchedEffect(song) {
        val prev = lastSong
        lastSong = song
        // No blackout on the first song, when the track clears, when the song repeats, when
        // replayMs is 0 (always so under reduced motion) or when nothing is playing. If the song
        // changes again during the delay, the effect is cancelled, finally clears outfitOff, and
        // the new run may set it again.
        if (prev.isNullOrEmpty() || song.isEmpty() || prev == song || replayMs <= 0 || !musicOn)
            return@LaunchedEffect
        try {
            outfitOff = true
            delay(replayMs.toLong())
        } finally {
            outfitOff = false
        }
    }
    // Lights drop within 220 ms during a blackout and return on a soft spring; damping 0.5 lets
    // them overshoot before settling.
    val litBeat by animateFloatAsState(
        if (musicOn && !outfitOff) 1f else 0f,
        if (outfitOff) tween(220, easing = Motion.ease) else spring(dampingRatio = 0.5f, stiffness = 90f),
    )

    // Dancing starts after two consecutive one-second samples with music playing while visible.
    var musicHeard by remember { mutableStateOf(false) }
    val danceWanted = danceMusic && connected && !reduce && page == Tab.HOME
    // The loop always calls the latest musicPlaying lambda without being restarted when the caller
    // passes a new one.
    val musicPlayingNow = rememberUpdatedState(musicPlaying)
    LaunchedEffect(danceWanted) {
        if (!danceWanted) {
            musicHeard = false
            return@LaunchedEffect
        }
        // The first sample is taken 2 s after dancing becomes wanted, so music must be heard at
        // about 2 s and 3 s before musicHeard turns true.
        delay(2000)
        var heardRun = 0
        while (true) {
            when {
                // While the scene is not visible the sample is skipped, and the run neither grows
                // nor resets.
                !AmbientMotion.visible.value -> {}
                musicPlayingNow.value() -> {
                    heardRun++
                    if (heardRun >= 2) musicHeard = true
                }
                else -> { musicHeard = false; heardRun = 0 }
            }
            delay(1000)
        }
    }
    val danceResp by animateFloatAsState(
        if (musicHeard && danceWanted) 1f else 0f, tween(220, easing = Motion.easeInOut), label = "danceAmp",
    )

    // Created once per composition slot; cam and move belong to it and outlive recompositions.
    val frame = remember { SceneFrame() }
    val cam = frame.cam
    val move = frame.move
    LaunchedEffect(night.wakePoke) {
        // Keyed on the poke counter, so each increment starts one wake: direction 1 toward a true
        // wakeTarget, -1 otherwise, from the current ambient time.
        if (night.wakePoke > 0 && !reduce) frame.beginWake(if (night.wakeTarget) 1 else -1, time.value)
    }
    LaunchedEffect(orb) {
        if (orb == OrbState.ERROR) frame.failWake()
    }
    LaunchedEffect(night.sailOutPoke) {
        if (night.sailOutPoke > 0 && !reduce) frame.beginSailOut(time.value)
    }

    // On a page change the camera turns toward the new page and the travel clock runs once.
    var lastPage by remember { mutableStateOf(page) }
    LaunchedEffect(page) {
        frame.cancelSailOut(time.value)
        val prev = lastPage
        lastPage = page
        // Heading is -1 only when both pages are enums and the new ordinal is lower, e.g. going
        // from ordinal 2 to 0; any non-enum page gives 1.
        cam.heading = if (page is Enum<*> && prev is Enum<*> && page.ordinal < prev.ordinal) -1f else 1f
        // Without a ghost the heading is still updated, but the move clock is not run.
        if (cam.ghost == null) return@LaunchedEffect
        // Waits for the next frame, so the reset and the run start after the page change has been
        // composed.
        withFrameNanos { }
        move.set(0f)
        // While pending is true the graphicsLayer treats progress as 0, so pending is cleared only
        // after move is back at 0.
        cam.pending = false
        move.run(if (reduce) 220 else TRAVEL_MS)
    }

    // Root position of the Box, so local pointer positions can be turned into root coordinates.
    var origin by remember { mutableStateOf(Offset.Zero) }
    val auroraLayer = rememberGraphicsLayer()
    val auroraMirrorLayer = rememberGraphicsLayer()
    val ghostLayer = rememberGraphicsLayer()
    val ghostMirrorLayer = rememberGraphicsLayer()

    // All inputs are pushed into the frame on every recomposition, ahead of the Canvas, so the
    // next draw uses current values.
    frame.night = night
    frame.page = page
    frame.palette = lp
    frame.design = geo
    frame.stage = disclosure
    frame.reduce = reduce
    frame.blood = blood
    frame.rig = rig
    frame.safeTopPx = safeTopPx
    frame.origin = origin
    frame.seqConnected = connected
    frame.seqIdle = orb == OrbState.IDLE
    frame.auroraLayer = auroraLayer
    frame.auroraMirror = auroraMirrorLayer
    frame.ghostLayer = ghostLayer
    frame.mirrorLayer = ghostMirrorLayer
    Box(
        modifier
            .fillMaxSize()
            .background(OFF_WATER_BOTTOM)
            .onGloballyPositioned { origin = it.positionInRoot() }
            .pointerInput(Unit) {
                // Reads on the Initial pass and consumes nothing, so the scene sees each pointer
                // position before children do while taps still reach the content; events with no
                // changes are skipped.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val change = event.changes.firstOrNull() ?: continue
                        night.pointer = origin + change.position
                    }
                }
            },
    ) {
        // While travelling between pages the whole scene swells slightly and blurs.
        Canvas(
            Modifier.fillMaxSize().graphicsLayer {
                // Progress p becomes dt through TRAVEL, and arch = sin(π·dt) is 0 at both ends and
                // 1 at dt = 0.5. At that peak the scale is 1.025 moving forward and 0.975 moving
                // back. The blur, 5 dp · arch · (1 - dt), is 2.5 dp there and is dropped entirely
                // below 0.5 px.
                val p = if (frame.cam.pending) 0f else frame.move.value
                if (p >= 1f || frame.reduce) return@graphicsLayer
                val dt = TRAVEL.transform(p)
                val arch = sin(PI.toFloat() * dt)
                val sc = 1f + frame.cam.heading * 0.025f * arch
                scaleX = sc; scaleY = sc
                val blur = 5.dp.toPx() * arch * (1f - dt)
                renderEffect = if (blur > 0.5f) BlurEffect(blur, blur, TileMode.Clamp) else null
            },
        ) {
            // sample receives this frame's time and animated values before draw paints with the
            // frame.
            frame.sample(
                time.value, energy.value, connecting, errorTint, heroFade,
                litBeat, hoverT, pressDim, frame.move.value, danceResp,
            )
            frame.draw(this)
        }

        CompositionLocalProvider(LocalNight provides night) { content() }
    }
}

/** Interpolates hues along the shorter way around the colour wheel. */
internal fun lerpHue(from: Float, to: Float, t: Float): Float {
    var d = (to - from) % 360f
    if (d > 180f) d -= 360f
    return from + (if (d < -180f) d + 360f else d) * t
}
