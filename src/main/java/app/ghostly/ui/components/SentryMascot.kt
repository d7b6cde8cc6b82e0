/*
 * Draws a lookout mascot with Compose. It uses bitmap art once that art has been loaded and a
 * hand-built vector figure otherwise, and it also supplies a filled silhouette and a small booth
 * icon. The load composables store decoded images in the shared SentryArt holder, and drawSentry
 * checks SentryArt.ready to choose between drawSentryArt and drawSentryVector. Both drawing paths
 * and the silhouette place every point in a 200-unit square scaled to the requested size s, so s =
 * 100 draws at half scale. loadHomeAnimArt reads stills set by loadSentryHomeArt and
 * loadPageBgArt, so those should run first.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.IntSize
import app.ghostly.resources.Res
import app.ghostly.resources.page_bg
import app.ghostly.resources.page_bg_sleep
import app.ghostly.resources.page_bg_sleep_layer
import app.ghostly.resources.page_rest
import app.ghostly.resources.sentry_awake
import app.ghostly.resources.sentry_home_awake
import app.ghostly.resources.sentry_home_awake_noref
import app.ghostly.resources.sentry_home_sleeping
import app.ghostly.resources.sentry_sleeping
import org.jetbrains.compose.resources.imageResource
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

const val HOME_ART_H = 1540f

const val HOME_ART_W = 1120f

const val HOME_PLATFORM_BOTTOM = 1170f

const val HOME_WATER_SRC_TOP = 1380f

const val PAGE_BG_BOAT_BOTTOM = 595f

const val PAGE_BG_HEAD_TOP = 488f

const val PAGE_BG_LANTERN_X = 895f

const val PAGE_BG_LANTERN_Y = 526f

/**
 * Lantern position in the 200-unit frame of the bitmap art. drawSentryArt divides it by 200 and
 * multiplies by s, so with s = 100 the glow centres at (33, 18).
 */
val LANTERN_LOCAL = Offset(66f, 36f)

/**
 * Lantern centre in the vector figure's 200-unit box. It is drawn inside the scale transform, so
 * it is used unscaled.
 */
private val VECTOR_LANTERN_LOCAL = Offset(132f, 99f)

/**
 * Head point in the 200-unit art frame from which drawSentryArt offsets its sleep Zs.
 */
private val SLEEP_HEAD_LOCAL = Offset(109f, 90f)

val HOME_LANTERN_LOCAL = Offset(352f, 282f)

val HOME_SLEEP_HEAD_LOCAL = Offset(625f, 595f)

/**
 * Base palette of the vector figure. Each colour goes through drain with the mono amount before it
 * is drawn.
 */
private val TUNIC = Color(0xFF1E7B4D)

private val TUNIC_DARK = Color(0xFF14532F)

private val TROUSER = Color(0xFF173F2C)

private val CAP_DARK = Color(0xFF0D3520)

private val SKIN = Color(0xFFF3C69B)

private val SKIN_SHADE = Color(0xFFE3A878)

private val WOOD = Color(0xFF7A5230)

private val WOOD_DARK = Color(0xFF4E3319)

private val ROOF = Color(0xFF3E2A16)

private val DOOR = Color(0xFF241708)

private val BOOT = Color(0xFF14161A)

private val BRASS = Color(0xFFD9A441)

private val METAL = Color(0xFF22282E)

private val GLASS_OFF = Color(0xFF131A20)

private val EYE_INK = Color(0xFF14231B)

/**
 * Must be called from composition, because imageResource is composable. Each recomposition
 * reassigns the two SentryArt fields with the images it returns.
 */
@Composable
fun loadSentryArt() {
    SentryArt.awake = imageResource(Res.drawable.sentry_awake)
    SentryArt.sleeping = imageResource(Res.drawable.sentry_sleeping)
}

/**
 * Loads the three home-scene stills. loadHomeAnimArt passes homeSleeping and homeAwake on, so this
 * should be composed before that effect runs.
 */
@Composable
fun loadSentryHomeArt() {
    SentryArt.homeAwake = imageResource(Res.drawable.sentry_home_awake)
    SentryArt.homeSleeping = imageResource(Res.drawable.sentry_home_sleeping)
    SentryArt.homeAwakeNoref = imageResource(Res.drawable.sentry_home_awake_noref)
}

@Composable
fun loadHomeAnimArt() {
    // Keyed on Unit, so the block starts once when this call enters composition. The animsLoaded
    // flag is set before any read, so later compositions skip loading even after a failed read.
    LaunchedEffect(Unit) {
        if (SentryArt.animsLoaded) return@LaunchedEffect
        SentryArt.animsLoaded = true
        // Each read is wrapped on its own, so a missing or undecodable file leaves only that field
        // untouched while the rest still load. The third argument is the still read from SentryArt
        // at this moment, which is null if its loader has not run. The second argument is true
        // only for the dance file.
        runCatching { SentryArt.wakeFile = animFileOf(Res.readBytes("drawable/wake.webp"), false, SentryArt.homeSleeping) }
        runCatching { SentryArt.sleepFile = animFileOf(Res.readBytes("drawable/sleep.webp"), false, SentryArt.homeAwake) }
        runCatching { SentryArt.danceFile = animFileOf(Res.readBytes("drawable/dance.webp"), true, null) }
        runCatching { SentryArt.sailInFile = animFileOf(Res.readBytes("drawable/sail_in.webp"), false, SentryArt.pageRest) }
        runCatching { SentryArt.sailOutFile = animFileOf(Res.readBytes("drawable/sail_out.webp"), false, null) }
    }
}

/**
 * Loads the page background stills. pageRest set here is handed to the sail-in animation by
 * loadHomeAnimArt.
 */
@Composable
fun loadPageBgArt() {
    SentryArt.pageBg = imageResource(Res.drawable.page_bg)
    SentryArt.pageBgSleep = imageResource(Res.drawable.page_bg_sleep)
    SentryArt.pageRest = imageResource(Res.drawable.page_rest)
    SentryArt.pageLayerSleep = imageResource(Res.drawable.page_bg_sleep_layer)
}

/**
 * Draws the bitmap sentry into an s by s square at the origin in this order: an optional lantern
 * glow, the awake image, the sleeping image faded over it by doze, then drifting Zs when deeply
 * asleep. mono drains colour, and phase drives both the flicker and the Z drift.
 */
fun DrawScope.drawSentryArt(s: Float, lit: Float, doze: Float, mono: Float, phase: Float, accent: Color, glow: Boolean = true) {
    // NaN, infinite, zero or negative sizes draw nothing. The function also quits when the awake
    // image is not loaded, while the sleeping one is optional.
    if (!s.isFinite() || s <= 0f) return
    val base = SentryArt.awake ?: return
    val sleep = SentryArt.sleeping
    val d = doze.coerceIn(0f, 1f)
    // m is the saturation kept, so mono 0.3 gives 0.7. No filter is built when mono is 0.001 or
    // less, so full colour skips the matrix.
    val m = (1f - mono).coerceIn(0f, 1f)
    val tint = if (m < 0.999f) {
        val cm = ColorMatrix()
        cm.setToSaturation(m)
        ColorFilter.colorMatrix(cm)
    } else null

    // Rounded to whole pixels with a floor of one, so s = 150.4 draws 150 by 150 and s = 0.3 still
    // draws 1 by 1.
    val px = s.roundToInt().coerceAtLeast(1)
    val dstSize = IntSize(px, px)

    // The glow is drawn before the images so the art covers its middle. It is skipped when
    // disabled, when the lantern is nearly off, or when doze is 0.9 or more.
    if (glow && lit > 0.01f && d < 0.9f) {
        // The nested sine gives an uneven flicker between 0.72 and 1.0 of full strength.
        val flicker = 0.86f + 0.14f * sin(3f * phase + sin(5f * phase) * 1.7f)
        // For example, lit 1, doze 0.5 and flicker 0.86 give 0.43. That value scales the alpha of
        // a halo whose radius is 30 percent of s.
        val intensity = (flicker * lit * (1f - d)).coerceIn(0f, 1f)
        if (intensity > 0.01f) {
            val c = Offset(LANTERN_LOCAL.x / 200f * s, LANTERN_LOCAL.y / 200f * s)
            val r = s * 0.30f
            if (r.isFinite() && r > 1f) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(lerp(accent, Color.White, 0.25f).copy(alpha = 0.35f * intensity), Color.Transparent),
                        center = c, radius = r,
                    ),
                    radius = r, center = c,
                )
            }
        }
    }

    // The awake image is always drawn opaque and the sleeping one is layered over it with alpha d.
    // So d = 0.5 shows an even mix and d = 1 shows only the sleeping art.
    drawImage(base, dstSize = dstSize, alpha = 1f, colorFilter = tint, filterQuality = FilterQuality.Medium)
    if (sleep != null && d > 0.001f) {
        drawImage(sleep, dstSize = dstSize, alpha = d, colorFilter = tint, filterQuality = FilterQuality.Medium)
    }

    // Zs appear only past doze 0.55, and fade ramps from 0 there to 1 at full doze, so d = 0.775
    // gives 0.5.
    if (d > 0.55f) {
        val fade = ((d - 0.55f) / 0.45f)
        val u = s / 200f
        val ox = SLEEP_HEAD_LOCAL.x * u
        val oy = SLEEP_HEAD_LOCAL.y * u
        repeat(2) { i ->
            val t = ((phase / (PI.toFloat() * 2f)) + i * 0.5f) % 1f
            // u converts 200-unit art coordinates to pixels, so the first Z is 8 units wide and
            // the second 5.5.
            val sz = (8f - i * 2.5f) * u
            val zx = ox + (16f + t * 12f) * u
            val zy = oy + (-24f - t * 20f) * u
            val p = Path().apply {
                moveTo(zx, zy); lineTo(zx + sz, zy); lineTo(zx, zy + sz); lineTo(zx + sz, zy + sz)
            }
            drawPath(p, color = Color.White.copy(alpha = 0.60f * fade * sin(t * PI.toFloat())), style = Stroke(width = 1.9f * u, cap = StrokeCap.Round))
        }
    }
}

/**
 * Pulls a colour toward grey by amount m, using luminance weights 0.299, 0.587 and 0.114 and a
 * small blue lift on the grey. An m of 0.01 or less returns the colour unchanged, m = 0.5 lands
 * halfway, and alpha is kept.
 */
private fun drain(c: Color, m: Float): Color {
    if (m <= 0.01f) return c
    val l = c.red * 0.299f + c.green * 0.587f + c.blue * 0.114f
    return lerp(c, Color(l, l, l * 1.04f, c.alpha), m.coerceIn(0f, 1f))
}

/**
 * Returns the point a fraction t of the way from a to b. t is not clamped.
 */
internal fun lo(a: Offset, b: Offset, t: Float) = Offset(lp(a.x, b.x, t), lp(a.y, b.y, t))

/**
 * Public entry point. Most parameters serve only the vector figure; the bitmap path uses just s,
 * lit, mono, phase, accent and a combined doze.
 */
fun DrawScope.drawSentry(
    s: Float, blink: Float, lit: Float, sad: Float, accent: Color, sleepy: Float,
    look: Offset = Offset.Zero, expr: GhostExpr = GhostExpr.NONE,
    sing: Float = 0f, showtime: Float = 0f, phase: Float = 0f, waveR: Float = 0f,
    waveL: Float = 0f, motion: Float = 1f, doze: Float = 0f, mono: Float = 0f, rage: Float = 0f,
) {
    if (SentryArt.ready) {
        // Sleepiness above 0.5 also counts as doze for the art. sleepy 0.75 maps to 0.5, and the
        // larger of that and doze wins.
        drawSentryArt(s, lit, maxOf(doze, ((sleepy - 0.5f) / 0.5f).coerceIn(0f, 1f)), mono, phase, accent)
    } else {
        drawSentryVector(s, blink, lit, sad, accent, sleepy, look, expr, sing, showtime, phase, waveR, waveL, motion, doze, mono, rage)
    }
}

/**
 * Paints the vector sentry layer by layer in its 200-unit box: lantern glow, sill, booth with
 * lantern, then legs, torso, arms and head. The body comes from a SentryPose built from 1 - doze,
 * waveR, phase and motion. Later draws cover earlier ones, so this order decides what overlaps
 * what.
 */
private fun DrawScope.drawSentryVector(
    s: Float, blink: Float, lit: Float, sad: Float, accent: Color, sleepy: Float,
    look: Offset = Offset.Zero, expr: GhostExpr = GhostExpr.NONE,
    sing: Float = 0f, showtime: Float = 0f, phase: Float = 0f, waveR: Float = 0f,
    waveL: Float = 0f, motion: Float = 1f, doze: Float = 0f, mono: Float = 0f, rage: Float = 0f,
) {
    val d = doze.coerceIn(0f, 1f)

    val rig = SentryPose(1f - d, waveR, phase, motion)
    // Same flicker as the bitmap path, but here the glow is not reduced by doze.
    val flicker = 0.86f + 0.14f * sin(3f * phase + sin(5f * phase) * 1.7f)
    val glow = (flicker * lit).coerceIn(0f, 1f)
    val accentHi = lerp(accent, Color.White, 0.25f)

    val tunic = drain(TUNIC, mono)
    val tunicDk = drain(TUNIC_DARK, mono)
    val trouser = drain(TROUSER, mono)
    val cap = drain(CAP_DARK, mono)
    val skin = drain(SKIN, mono)
    val skinSh = drain(SKIN_SHADE, mono)
    val wood = drain(WOOD, mono)
    val woodDk = drain(WOOD_DARK, mono)
    val roof = drain(ROOF, mono)
    val door = drain(DOOR, mono)
    val boot = drain(BOOT, mono)
    val brass = drain(BRASS, mono)
    val metal = drain(METAL, mono)
    val glassOff = drain(GLASS_OFF, mono)
    val ink = drain(EYE_INK, mono)

    // The vector sentry is laid out in a 200-unit box scaled to s.
    withTransform({
        scale(s / 200f, s / 200f, pivot = Offset.Zero)
    }) {
        // The glow comes first so the booth and figure paint over it.
        if (glow > 0.01f) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accentHi.copy(alpha = 0.40f * glow), Color.Transparent),
                    center = VECTOR_LANTERN_LOCAL, radius = 46f,
                ),
                radius = 46f, center = VECTOR_LANTERN_LOCAL,
            )
        }

        drawRect(woodDk, Offset(36f, 180f), Size(7f, 20f))
        drawRect(woodDk, Offset(158f, 180f), Size(7f, 20f))
        drawRoundRect(wood, Offset(6f, 169f), Size(188f, 10f), CornerRadius(3f, 3f))
        drawRect(woodDk, Offset(6f, 177f), Size(188f, 5f))
        drawLine(lerp(wood, Color.White, 0.18f), Offset(8f, 170f), Offset(192f, 170f), strokeWidth = 1.4f, cap = StrokeCap.Round)

        drawRoundRect(wood, Offset(120f, 76f), Size(68f, 98f), CornerRadius(3f, 3f))
        for (x in floatArrayOf(137f, 154f, 171f)) {
            drawLine(woodDk.copy(alpha = 0.45f), Offset(x, 80f), Offset(x, 170f), strokeWidth = 1.6f)
        }
        val roofPath = Path().apply {
            moveTo(108f, 80f); lineTo(154f, 42f); lineTo(200f, 80f)
            lineTo(188f, 80f); lineTo(154f, 52f); lineTo(120f, 80f); close()
        }
        drawPath(roofPath, roof)
        drawRoundRect(door, Offset(140f, 104f), Size(28f, 70f), CornerRadius(2f, 2f))
        drawCircle(brass, 1.9f, Offset(163f, 140f))
        // The upper lantern pane reaches 75 percent of the glow colour, while the lower pane below
        // reaches it fully.
        drawRoundRect(lerp(glassOff, accentHi, 0.75f * glow), Offset(126f, 86f), Size(11f, 14f), CornerRadius(2f, 2f))
        drawLine(metal, Offset(132f, 78f), Offset(132f, 87f), strokeWidth = 2.2f, cap = StrokeCap.Round)
        drawPath(Path().apply { moveTo(125f, 87f); lineTo(139f, 87f); lineTo(135.5f, 92f); lineTo(128.5f, 92f); close() }, metal)

        drawRoundRect(lerp(glassOff, accentHi, glow), Offset(126.5f, 92f), Size(11f, 13f), CornerRadius(3f, 3f))
        if (glow > 0.03f) {
            drawCircle(Color(0xFFEFFFF5).copy(alpha = glow * 0.9f), radius = 2.1f, center = Offset(132f, 100f))
        }

        drawRect(metal, Offset(126f, 105.5f), Size(12f, 2.6f))

        // Legs run from either side of the hip to the pose's ankles, with boots drawn over their
        // ends. The torso stroke comes later, so it covers the tops of the legs.
        drawLine(trouser, rig.hip + Offset(-4f, 2f), rig.ankleL, strokeWidth = 10.5f, cap = StrokeCap.Round)
        drawLine(trouser, rig.hip + Offset(4f, 2f), rig.ankleR, strokeWidth = 10.5f, cap = StrokeCap.Round)
        drawRoundRect(boot, rig.ankleL + Offset(-7f, -1f), Size(15f, 6f), CornerRadius(2.5f, 2.5f))
        drawRoundRect(boot, rig.ankleR + Offset(-7f, -1f), Size(15f, 6f), CornerRadius(2.5f, 2.5f))

        drawLine(tunic, rig.neck, rig.hip, strokeWidth = 33f, cap = StrokeCap.Round)

        val sash = drain(Color(0xFF2B1C10), mono)
        // The sash sits 80 percent of the way from neck to hip and the buttons at 30 and 52
        // percent, so they follow the torso as the pose moves.
        val sashM = lo(rig.neck, rig.hip, 0.8f)
        drawLine(sash, sashM + Offset(-15f, 0f), sashM + Offset(15f, 0f), strokeWidth = 5f, cap = StrokeCap.Round)
        drawRoundRect(brass, Offset(sashM.x - 3f, sashM.y - 2.6f), Size(6f, 5.2f), CornerRadius(1.2f, 1.2f))
        for (t in floatArrayOf(0.30f, 0.52f)) {
            val b = lo(rig.neck, rig.hip, t) + Offset(2.5f, 0f)
            drawCircle(brass.copy(alpha = 0.85f), 1.5f, b)
        }

        // Each arm is a quadratic curve from shoulder to wrist with the elbow as control point, so
        // the stroke bends toward the elbow without passing through it.
        drawPath(
            Path().apply { moveTo(rig.shoulderL.x, rig.shoulderL.y); quadraticTo(rig.elbowL.x, rig.elbowL.y, rig.wristL.x, rig.wristL.y) },
            color = tunic, style = Stroke(width = 9f, cap = StrokeCap.Round),
        )
        drawCircle(skin, 4.4f, rig.wristL)
        drawPath(
            Path().apply { moveTo(rig.shoulderR.x, rig.shoulderR.y); quadraticTo(rig.elbowR.x, rig.elbowR.y, rig.wristR.x, rig.wristR.y) },
            color = tunic, style = Stroke(width = 9f, cap = StrokeCap.Round),
        )
        drawCircle(skin, 4.4f, rig.wristR)

        drawLine(tunicDk, rig.neck + Offset(-7f, 1f), rig.neck + Offset(7f, 1f), strokeWidth = 3.4f, cap = StrokeCap.Round)

        val tilt = rig.headTilt
        // Head, face and cap all turn by headTilt about the neck. The cap then turns again by
        // capSlip about a point just below the head centre, adding to the tilt.
        rotate(tilt, rig.neck) {
            val hc = rig.headC
            val headR = 15.5f

            drawCircle(skin, headR, hc)
            drawCircle(skinSh.copy(alpha = 0.5f), 4.5f, hc + Offset(11f, 7f))
            val cheek = drain(Color(0xFFF0A58E), mono).copy(alpha = 0.32f * (1f - mono * 0.6f))
            drawCircle(cheek, 3.4f, hc + Offset(-9.5f, 4.5f))
            drawCircle(cheek, 3.4f, hc + Offset(9.5f, 4.5f))

            // Drawn after the skin and before the cap, so the cap covers the top of the face.
            sentryFace(hc, blink, look, expr, doze, mono, rage, ink)

            rotate(rig.capSlip, hc + Offset(0f, 2f)) {
                drawArc(tunic, startAngle = 180f, sweepAngle = 180f, useCenter = true, topLeft = Offset(hc.x - headR, hc.y - headR - 4f), size = Size(headR * 2f, 22f))
                drawRect(tunicDk, Offset(hc.x - headR, hc.y - headR + 6f), Size(headR * 2f, 4.5f))
                drawRoundRect(cap, Offset(hc.x - headR - 2f, hc.y - headR + 8.7f), Size(headR * 2f + 4f, 5.4f), CornerRadius(2.7f, 2.7f))
                drawCircle(brass, 2f, hc + Offset(0f, -headR + 0.7f))
            }
        }

        // Floating "Z"s above the head while sleepy.
        if (sleepy > 0.6f && expr == GhostExpr.NONE && showtime < 0.05f) {
            // zLife ramps from 0 at sleepy 0.6 to 1 at 1.0. Zs are hidden during any expression or
            // once showtime reaches 0.05. These coordinates are already inside the scaled box, so
            // unlike the art path no u factor is applied.
            val zLife = ((sleepy - 0.6f) / 0.4f)
            repeat(2) { i ->
                val t = ((phase / (PI.toFloat() * 2f)) + i * 0.5f) % 1f
                val sz = 8f - i * 2.5f
                val zx = rig.headC.x + 18f + t * 12f
                val zy = rig.headC.y - 26f - t * 20f
                val p = Path().apply {
                    moveTo(zx, zy); lineTo(zx + sz, zy); lineTo(zx, zy + sz); lineTo(zx + sz, zy + sz)
                }
                drawPath(p, color = Color.White.copy(alpha = 0.60f * zLife * sin(t * PI.toFloat())), style = Stroke(width = 1.9f, cap = StrokeCap.Round))
            }
        }
    }
}

/**
 * Draws eyes, brows and mouth around head centre hc, shifted by look: look (1, 1) moves them 1.9
 * right and 1.3 down. rage blends the ink toward red, reaching full red at 1. Doze above 0.5
 * closes the eyes, drops the brows and shrinks the mouth to a small oval.
 */
private fun DrawScope.sentryFace(hc: Offset, blink: Float, look: Offset, expr: GhostExpr, doze: Float, mono: Float, rage: Float, inkBase: Color) {
    val inkFace = lerp(inkBase, Color(0xFFE0182A), rage)
    val lx = 1.9f * look.x; val ly = 1.3f * look.y
    val dozing = doze > 0.5f
    when (expr) {
        GhostExpr.WINK -> {
            sentryEye(lx, hc, ly, inkFace, blink, hc.x - 5.8f, dozing, happy = false)
            // For WINK the right eye is always closed, while the left follows the doze state.
            sentryEye(lx, hc, ly, inkFace, blink, hc.x + 5.8f, doze = true, happy = false)
        }
        GhostExpr.GIGGLE, GhostExpr.LOVE -> {
            // GIGGLE and LOVE show happy arcs even when dozing, though the mouth still follows
            // doze.
            sentryEye(lx, hc, ly, inkFace, blink, hc.x - 5.8f, false, happy = true)
            sentryEye(lx, hc, ly, inkFace, blink, hc.x + 5.8f, false, happy = true)
        }
        GhostExpr.SURPRISED -> {
            // SURPRISED enlarges the open eyes by 1.25 and, when awake, uses a filled oval mouth.
            sentryEye(lx, hc, ly, inkFace, blink, hc.x - 5.8f, dozing, happy = false, scale = 1.25f)
            sentryEye(lx, hc, ly, inkFace, blink, hc.x + 5.8f, dozing, happy = false, scale = 1.25f)
        }
        else -> {
            sentryEye(lx, hc, ly, inkFace, blink, hc.x - 5.8f, dozing, happy = false)
            sentryEye(lx, hc, ly, inkFace, blink, hc.x + 5.8f, dozing, happy = false)
        }
    }
    if (!dozing) {
        drawLine(inkFace.copy(alpha = 0.45f), Offset(hc.x - 9f + lx, hc.y - 7.5f + ly), Offset(hc.x - 2.6f + lx, hc.y - 8.2f + ly), strokeWidth = 1.7f, cap = StrokeCap.Round)
        drawLine(inkFace.copy(alpha = 0.45f), Offset(hc.x + 2.6f + lx, hc.y - 8.2f + ly), Offset(hc.x + 9f + lx, hc.y - 7.5f + ly), strokeWidth = 1.7f, cap = StrokeCap.Round)
    }

    if (dozing) {
        drawOval(inkFace.copy(alpha = 0.55f), topLeft = Offset(hc.x - 1.6f + lx, hc.y + 5.6f + ly), size = Size(3.2f, 4.2f))
    } else if (expr == GhostExpr.SURPRISED) {
        drawOval(inkFace, topLeft = Offset(hc.x - 2.2f + lx, hc.y + 4.6f + ly), size = Size(4.4f, 5.6f))
    } else {
        val mouth = Path().apply {
            moveTo(hc.x - 3.4f + lx, hc.y + 5.4f + ly); quadraticTo(hc.x + lx, hc.y + 8.4f + ly, hc.x + 3.4f + lx, hc.y + 5.4f + ly)
        }
        drawPath(mouth, inkFace.copy(alpha = 0.75f), style = Stroke(width = 1.8f, cap = StrokeCap.Round))
    }
}

/**
 * Draws one eye at eyeX plus the look shift. Doze wins over happy: a doze arc bows downward, a
 * happy arc bows upward, and otherwise a filled oval is drawn.
 */
private fun DrawScope.sentryEye(lx: Float, hc: Offset, ly: Float, eyeInk: Color, blink: Float, eyeX: Float, doze: Boolean, happy: Boolean, scale: Float = 1f) {
    val ex = eyeX + lx; val ey = hc.y - 0.5f + ly
    when {
        doze -> {
            val p = Path().apply {
                moveTo(ex - 3.4f, ey); quadraticTo(ex, ey + 3.6f, ex + 3.4f, ey)
            }
            drawPath(p, eyeInk, style = Stroke(width = 2.1f, cap = StrokeCap.Round))
        }
        happy -> {
            val p = Path().apply {
                moveTo(ex - 3.4f, ey + 1.5f); quadraticTo(ex, ey - 4.2f, ex + 3.4f, ey + 1.5f)
            }
            drawPath(p, eyeInk, style = Stroke(width = 2.1f, cap = StrokeCap.Round))
        }
        else -> {
            // Height scales with blink but never drops below 0.12 of full, so blink 0 leaves a
            // 0.94-unit slit. The top edge moves by half that height so the oval stays centred on
            // ey, and scale 1.25 gives 6 by 9.75 when fully open.
            drawOval(eyeInk, topLeft = Offset(ex - 2.4f * scale, ey - 3.9f * scale * max(blink, 0.12f)), size = Size(4.8f * scale, 7.8f * scale * max(blink, 0.12f)))
        }
    }
}

/**
 * Builds fill paths in the vector figure's 200-unit box, using the same SentryPose so the
 * silhouette lines up with the drawing. The head oval keeps the 15.5 radius, the torso box is
 * padded 16 on each side of the neck-to-hip span, and each leg box is padded 5. The lantern rect
 * equals the lower lantern pane.
 */
fun sentryShape(phase: Float, motion: Float, wake: Float, waveR: Float): SentryShape {
    val r = SentryPose(wake, waveR, phase, motion)
    val platform = Path().apply {
        moveTo(120f, 174f); lineTo(120f, 76f); lineTo(108f, 80f)
        lineTo(154f, 42f); lineTo(200f, 80f); lineTo(188f, 76f)
        lineTo(188f, 174f); close()
    }
    val sill = Path().apply {
        // Covers the plank and its underside down to y 184, but not the posts below.
        addRect(Rect(6f, 169f, 194f, 184f))
    }
    val sentry = Path().apply {
        addOval(Rect(r.headC.x - 15.5f, r.headC.y - 15.5f, r.headC.x + 15.5f, r.headC.y + 15.5f))
        addRect(Rect(min(r.neck.x, r.hip.x) - 16f, r.neck.y, max(r.neck.x, r.hip.x) + 16f, r.hip.y + 4f))
        addRect(Rect(min(r.hip.x, r.ankleL.x) - 5f, r.hip.y, max(r.hip.x, r.ankleL.x) + 5f, r.ankleL.y + 4f))
        addRect(Rect(min(r.hip.x, r.ankleR.x) - 5f, r.hip.y, max(r.hip.x, r.ankleR.x) + 5f, r.ankleR.y + 4f))
    }
    return SentryShape(platform, sill, sentry, Rect(126.5f, 92f, 137.5f, 105f))
}

/**
 * Fills each part with the same alpha in separate draws, so translucency stacks where parts
 * overlap and those areas look denser. The lantern uses the flame brush and the rest uses body.
 */
fun DrawScope.drawSentryShape(shape: SentryShape, s: Float, body: Brush, flame: Brush, alpha: Float) {
    withTransform({ scale(s / 200f, s / 200f, pivot = Offset.Zero) }) {
        drawPath(shape.platform, body, alpha)
        drawPath(shape.booth, body, alpha)
        drawPath(shape.sentry, body, alpha)
        drawRect(flame, shape.lantern.topLeft, shape.lantern.size, alpha)
    }
}

/**
 * Uses the same 25 percent white mix as the lantern colour in both drawing paths.
 */
fun sentryLanternBrush(accent: Color): Brush = SolidColor(lerp(accent, Color.White, 0.25f))

/**
 * Parsed once on first use and then kept. The path data lies in a 24-unit box.
 */
private val BOOTH_OUTLINE by lazy {
    PathParser().parsePathString("M9.6 2.9 H14.4 M10.2 2.9 L10.8 6.2 M13.8 2.9 L13.2 6.2 M10.0 6.2 H14.0M12 6.2 L3.6 11.4 M12 6.2 L20.4 11.4M6.4 9.7 V19.6 M17.6 9.7 V19.6 M3.8 19.6 H20.2 M10.1 19.6 V14.2 H13.9 V19.6").toPath()
}

fun DrawScope.drawBoothGlyph(color: Color) {
    // k fits the 24-unit glyph into the shorter side, and the translate centres it. A 48 by 36
    // area gives k = 1.5, a 36-unit glyph, 6 units of left margin and none on top. The stroke
    // width is in glyph units, so it grows with k.
    val k = min(size.width, size.height) / 24f
    withTransform({
        translate(left = (size.width - 24f * k) / 2f, top = (size.height - 24f * k) / 2f)
        scale(k, k, pivot = Offset.Zero)
    }) {
        drawPath(BOOTH_OUTLINE, color, style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(color, radius = 0.95f, center = Offset(12f, 4.55f))
    }
}

/**
 * Linear interpolation: t = 0 gives a, t = 1 gives b, and values outside 0..1 extrapolate.
 */
internal fun lp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
