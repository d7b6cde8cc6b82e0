/*
 * Renders one frame of an animated backdrop with a flying ghost into a Compose DrawScope.
 * drawScene first copies the sampled inputs into fields, resyncs the sky clock, and derives
 * weather and daylight mixes. It then resolves the camera pose: rest calibration, drift chase and
 * flight between pages. Next come gaze, audio levels, lantern, home-art placement, background
 * fade, sail-clip state and sky colours. The draw helpers read these fields, so every derivation
 * must run before the fixed back-to-front draw sequence, while Camera, BgFade and SailFilm carry
 * state across frames.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.ghostly.core.design.DesignTokens
import app.ghostly.ui.Tab
import app.ghostly.ui.stage.StageState
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.pow
import kotlin.math.cos
import kotlin.math.tan
import kotlin.random.Random
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import kotlin.math.ceil
import kotlin.math.floor
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import kotlin.math.atan2

/**
 * Almost every field is rewritten on each drawScene call, so a field only holds the current
 * frame's value once drawScene has reached the step that sets it.
 */

/**
 * Per-frame state of the night scene and the drawing of its rain, terrain
 * band and painted backdrops.
 */

/**
 * Holds per-frame drawing state; drawSubPainting only reads these fields and never writes them.
 */

/** Mutable per-frame scene state. */

/**
 * Holds the view state that the draw extensions read; no setter checks ranges, so the caller keeps
 * width and zoom meaningful.
 */

/**
 * drawAurora writes glowK, yawA, the phases, sc, bw, bh and showAurora each call. Those values
 * stay on the instance after the call returns.
 */

// Draws the sky scene layers: clouds, birds, islands, mist, far rain and the ghost's halo.

/**
 * Nothing in this class assigns these fields, so they must hold the current frame's values before
 * drawNearShore runs.
 */
internal class SceneFrame {

    /**
     * Keeps the last drawn pose and page, the start pose of a flight, the pending flag, the chase
     * flag and the timestamps used by the chase and look easing.
     */
    val cam = Camera()
    /**
     * Holds the last page seen, the page being faded from (null when no fade runs) and the fade's
     * start time.
     */
    private val bgFade = BgFade()
    /**
     * Holds the kind of the previous frame (0 for Home, 1 otherwise) and the current clip mode.
     */
    private val sail = SailFilm()
    // [monotonic time at the last resync, wall-clock ms at that time]
    private val skyClock: LongArray
    private val band: Float

    /**
     * Page changes are found by comparing this with cam.drawnPage and bgFade.last, so any value
     * with equality works.
     */
    var page: Any = Unit
    var design = DesignTokens()
    /**
     * Subtracted from calibration rects, horizons and the pointer to turn them into scene-local
     * px.
     */
    var origin = Offset.Zero
    private var backdropH = 0f
    private var rain = 0f
    private var overcast = 0f
    private var horizonY = 0f
    private var ghostX = 0f
    private var ghostY = 0f
    private var ghostScale = 0f
    // 0..1: how lit the ghost's body is
    private var ghostLit = 0f
    // Distance from the lantern to the farthest corner of the scene
    private var dMax = 0f
    // Home art placement
    private var artHome = false
    private var homeFill = 0f
    private var homeDw = 0f
    private var homeDh = 0f
    private var homeOffX = 0f
    private var homeOffY = 0f
    private var homeBandBottom = 0f
    private var drawnWorld = false
    // 0..1 lift along the flight arc between pages
    private var lift = 0f
    private var wind = 0f
    private var bgFadeP = 0f
    private var ambience = 0f
    private var dimLevel = 0f
    private var ember = 0f
    var blood = 0f
    private var danceA = 0f
    private var vivid = 0f
    private var goldVivid = 0f
    private var goldMid = Color.Transparent
    private var goldHorizon = Color.Transparent
    private var rainInk = Color.Transparent
    private var skyMidC = Color.Transparent
    private var skyHorizonC = Color.Transparent
    private lateinit var dl: DayLight
    private var dayK = 0f
    private var nightK = 0f
    private var starK = 0f
    var reduce = false
    private var motion = 0f
    private var slow = 0L
    private var now = 0L
    private var wall = 0L
    private var centerX = 0f
    private var width = 0f
    private var height = 0f
    private var skyHeight = 0f
    private var yaw = 0f
    private var zoom = 0f
    private var heading = 0f
    private var heroF = 0f
    private var lampX = 0f
    private var lampY = 0f
    private var look = Offset.Zero
    private var parallax = Offset.Zero
    var stage: StageState? = null
    private var bass = 0f
    private var beat = 0f
    private var sing = 0f
    private var sampledNow = 0L
    private var sampledE = 0f
    private var sampledB = 0f
    private var sampledEr = 0f
    private var sampledDance = 0f
    private var sampledHero = 0f
    /**
     * Progress of the current page flight; 1 means no flight is running.
     */
    private var sampledMove = 1f

    lateinit var night: NightState
    lateinit var palette: NightPalette
    lateinit var rig: GhostRig
    /** The page-flight clock that NightScene runs on each page change. */
    val move = StepClock(1f)

    init {
        skyClock = longArrayOf(Long.MIN_VALUE, 0L)
        // The soft rim of the lamp light, in units of its reach.
        band = 3f
    }

    /** Takes this frame's time and animated values. */
    fun sample(
        now: Long, energy: Float, connecting: Float, error: Float, hero: Float,
        show: Float, hover: Float, press: Float, move: Float, dance: Float,
    ) {
        sampledNow = now; sampledE = energy; sampledB = connecting; sampledEr = error; sampledHero = hero
        sampledShow = show; sampledHov = hover; sampledPrs = press; sampledMove = move; sampledDance = dance
    }

    fun draw(ds: DrawScope) = ds.drawScene()

    /** Starts the home wake (dir 1) or sleep (dir -1) clip at [now]. */
    fun beginWake(dir: Int, now: Long) {
        wake.active = true; wake.dir = dir; wake.startMs = now; wake.lastMs = now
        wake.holdMs = 0L; wake.fade = 0f; wake.failed = false; wake.prog = if (dir > 0) 0f else 1f
        (if (dir > 0) SentryArt.wakeFile else SentryArt.sleepFile)?.start(now)
    }

    /** The connection failed: a running wake stops holding and fades out. */
    fun failWake() { wake.failed = true }

    fun beginSailOut(now: Long) {
        sail.mode = 2; SentryArt.sailOutFile?.start(now)
    }

    /** A page change ends a sail-out, back to the resting layer. */
    fun cancelSailOut(now: Long) {
        if (sail.mode >= 2) sail.mode = 0
        sail.lastKind = if (page == Tab.HOME) 0 else 1
    }

    /** The other names the draw passes read this frame's values under. */
    private fun DrawScope.syncAliases() {
        e = ambience; b = dimLevel; er = ember; h = height; w = width; sceneW = width; sceneH = height
        skyH = skyHeight; hz = horizonY; cx = centerX; gs = ghostScale; hoverK = sampledHov
        par = (parallax.x.toRawBits().toLong() shl 32) or (parallax.y.toRawBits().toLong() and 0xffffffffL)
        yawAmp = yaw * 0.5f; auroraScale = maxOf(2f, floor(3.dp.toPx()))
        phase1 = loop(41_000L); phase2 = loop(29_000L)
    }

    /** 0..1 through a [periodMs] cycle of the scene clock, slowed under reduced motion. */
    private fun loop(periodMs: Long): Float = ((now / slow) % periodMs) / periodMs.toFloat()

    private fun loop(periodMs: Int): Float = loop(periodMs.toLong())

    /** A sine over a [periodMs] cycle, shifted by [phase] cycles: -1..1. */
    private fun wave(periodMs: Long, phase: Float = 0f): Float = sin(TAU * (loop(periodMs) + phase))

    private fun wave(periodMs: Int, phase: Float = 0f): Float = wave(periodMs.toLong(), phase)

    /** Screen x of world x (0.5 at the centre) for a layer at [depth] of the yaw. */
    private fun sx(x: Float, depth: Float): Float = centerX + (x - 0.5f - yaw * depth) * width * zoom

    /** Screen y of a height above the horizon, as a fraction of the sky. */
    private fun sy(f: Float): Float = horizonY - f * skyHeight * zoom

    private fun screenX(x: Float, depth: Float = 1f): Float = sx(x, depth)

    private fun screenY(f: Float): Float = sy(f)

    /** How much the ghost's lamp lights the point (x, y): 1 inside its reach, 0 past its rim. */
    private fun lit(x: Float, y: Float): Float =
        ((e * (band + 1f) - hypot(x - lampX, y - lampY) / dMax) / band).smooth()

    /** A sky colour: night to day by daylight, toward gold by [goldK] of the golden hour, then overcast. */
    private fun skyStop(night: Color, day: Color, gold: Color, overcastC: Color, goldK: Float): Color =
        lerp(lerp(lerp(night, day, dayK), gold, dl.golden * goldK), overcastC, overcast * 0.8f)

    private fun Float.smooth(): Float = smooth(this)

    /** The ghost's silhouette for its reflection, centred in a [size] px square layer. */
    private fun drawSentryMirror(
        size: Int, frame: SceneFrame, lit: Float, phase: Float, tone: Color,
        shape: SentryShape, body: Brush, aura: Brush, ds: DrawScope,
    ) = with(ds) {
        val s = size / 2f
        translate(s / 2f, s / 2f) { drawSentryShape(shape, s, body, aura, (0.6f + 0.4f * lit).coerceIn(0f, 1f)) }
    }

    private fun DrawScope.drawScene() {
        // A zero or one-pixel surface gets a flat fill and skips all state updates, so cameras and
        // fades stay frozen until a real size arrives.
        if (size.width <= 1f || size.height <= 1f) {
            drawRect(OFF_WATER_BOTTOM, size = size); return
        }
        now = sampledNow
        width = size.width
        height = size.height
        ambience = sampledE
        dimLevel = sampledB
        ember = sampledEr
        // NaN or infinite dance values read as 0 and others are clamped to 0..1.
        danceA = (if (sampledDance.isFinite()) sampledDance else 0f).coerceIn(0f, 1f)
        // Reduced motion: damped oscillation, slower timing.
        motion = if (reduce) 0.3f else 1f
        slow = if (reduce) 4L else 1L
        // Wall-clock sky: resync the (monotonic, wall) pair when it is unset, older
        // than 15 s, or the monotonic clock went back.
        run {
            val armMono = skyClock[0]
            // Long.MIN_VALUE marks an unset pair. For example, armed at now 10 000 with wall W,
            // now 20 000 gives wall W + 10 000, and now 25 001 forces a fresh read.
            if (armMono == Long.MIN_VALUE || now - armMono > 15_000L || now < armMono) {
                skyClock[0] = now; skyClock[1] = localWallClockMs()
            }
        }
        // A presentation override wins over the interpolated wall clock.
        wall = ShowClock.wallMs ?: (skyClock[1] + (now - skyClock[0]))

        dl = dayLight(minuteOfDay(wall))
        val w = weatherAt(wall)
        dayK = dl.day
        nightK = 1f - dayK
        overcast = if (w.kind == Weather.RAIN) w.amount else 0f
        rain = overcast
        vivid = 0.65f * ambience + 0.35f
        goldVivid = 0.45f * ambience + 0.55f
        goldMid = lerp(DUSK_SKY_MID, DAWN_SKY_MID, dl.morning)
        goldHorizon = lerp(DUSK_SKY_HORIZON, DAWN_SKY_HORIZON, dl.morning)
        // One source for star visibility
        starK = nightK * (1f - overcast * 0.85f)
        rainInk = lerp(Color(0xFFAFBCCD), Color(0xFFE6EDF5), dayK)

        // On a page change, start the flight from the live pose.
        if (cam.drawnPage != page) {
            val liveGhost = cam.ghost
            if (cam.drawnPage != null && liveGhost != null) {
                cam.fromGhost = liveGhost
                cam.fromHorizon = cam.horizon
                cam.fromYaw = cam.yaw
                cam.fromZoom = cam.zoom
                cam.pending = true
            }
            cam.drawnPage = page
        }
        // A pending flight starts from zero progress.
        val settling = cam.pending
        // The flight counts as finished once t reaches 1, after which the pose comes from the rest
        // target alone.
        val t = if (settling) 0f else sampledMove
        val flight = TRAVEL.transform(t)
        val inFlight = t < 1f

        // Per-page rest calibration, in scene-local px.
        val verdict = night.skies[page]
        // Priority for the ghost rect is page calibration, then the last drawn pose, then the
        // fallback.
        val ghostCal = night.ghosts[page]?.translate(-origin)
        // Small centered ghost as a fallback.
        val fallbackGhost = Rect(Offset(width / 2f, height * 0.30f), minOf(width * 0.5f, 220.dp.toPx()) / 2f)
        var resolvedGhost = ghostCal ?: cam.ghost ?: fallbackGhost
        var resolvedHorizon =
            if (verdict != null) verdict.horizon - origin.y
            else cam.ghost?.let { cam.horizon } ?: height * 0.53f

        // At rest, chase any large drift from the live pose, frame-rate independent.
        val dtMs = (now - cam.chaseMs).coerceIn(0L, 100L); cam.chaseMs = now
        val camGhost = cam.ghost
        if (!inFlight && camGhost != null) {
            val horizonErr = abs(resolvedHorizon - cam.horizon)
            val ghostErr = hypot(resolvedGhost.center.x - camGhost.center.x, resolvedGhost.center.y - camGhost.center.y) +
                abs((resolvedGhost.right - resolvedGhost.left) - (camGhost.right - camGhost.left))
            // Hysteresis: chasing starts only past 36 dp of error and stops once both errors drop
            // below 0.6 px, measured before this frame's step.
            if (!cam.chase && (horizonErr > 36.dp.toPx() || ghostErr > 36.dp.toPx())) cam.chase = true
            if (cam.chase) {
                // At 16 ms per frame f is about 0.125, so each frame closes roughly an eighth of
                // the remaining gap whatever the frame rate.
                val f = 1f - exp(-dtMs / 120f)
                resolvedGhost = lerp(camGhost, resolvedGhost, f)
                resolvedHorizon = cam.horizon + (resolvedHorizon - cam.horizon) * f
                if (horizonErr < 0.6f && ghostErr < 0.6f) { cam.chase = false }
            }
        }

        val resolvedYaw = if (verdict != null) verdict.yaw else cam.yaw
        val resolvedZoom = if (verdict != null) verdict.zoom else cam.zoom

        // During a flight, interpolate the pose from its start.
        cam.fromGhost?.let { if (inFlight) resolvedGhost = lerp(it, resolvedGhost, flight) }
        // Peaks at mid-flight: flight 0.5 gives sin(π/2) = 1, times motion, so reduced motion
        // lifts only 30%.
        lift = if (inFlight) sin(PI.toFloat() * flight) * motion else 0f
        // The horizon rises by up to 22 dp at the top of the arc and is clamped to ±height.
        horizonY = ((if (inFlight) cam.fromHorizon + (resolvedHorizon - cam.fromHorizon) * flight else resolvedHorizon) - lift * 22.dp.toPx())
            .coerceIn(-height, height)
        yaw = if (inFlight) cam.fromYaw + (resolvedYaw - cam.fromYaw) * flight else resolvedYaw
        // Dolly in by up to 10% at the top of the flight arc.
        zoom = ((if (inFlight) cam.fromZoom + (resolvedZoom - cam.fromZoom) * flight else resolvedZoom) * (1f - lift * 0.10f)).coerceIn(0.5f, 1.5f)
        // +1 when yaw increases or stays the same across the flight, −1 when it decreases, 0 at
        // rest.
        heading = if (inFlight) (if (resolvedYaw >= cam.fromYaw) 1f else -1f) else 0f
        // Persist so the next page change starts from the live pose.
        cam.ghost = resolvedGhost; cam.horizon = horizonY; cam.yaw = yaw; cam.zoom = zoom
        // The ghost rises along the flight arc.
        val liftA = if (inFlight) sin(PI.toFloat() * flight) else 0f
        val bob = if (inFlight) -liftA * 30.dp.toPx() * motion else 0f
        ghostScale = resolvedGhost.right - resolvedGhost.left
        ghostX = resolvedGhost.center.x
        ghostY = resolvedGhost.center.y + bob
        skyHeight = maxOf(height * 0.55f, 300.dp.toPx())
        centerX = width / 2f
        // Shared wind phase.
        wind = (0.6f * wave(41_000L) + 0.4f * wave(17_000L, .3f)) * motion
        // Gaze: the pointer relative to the ghost, else a slow autonomous drift.
        val ghostPx = night.pointer
        val ptr = if (ghostPx != null) ghostPx - origin else null
        // Gaze is the pointer's offset in units of 1.3 ghost widths, clamped to ±1: 130 px right
        // of a 100 px ghost gives x = 1.
        val gaze = if (ptr != null) Offset(
            ((ptr.x - ghostX) / (ghostScale * 1.3f)).coerceIn(-1f, 1f),
            ((ptr.y - ghostY) / (ghostScale * 1.3f)).coerceIn(-1f, 1f),
        ) else Offset(0.18f * wave(11_000L) * motion, 0.12f * wave(7_700L, .3f) * motion)
        val lookDt = (now - cam.lastMs).coerceIn(0L, 100L); cam.lastMs = now
        // Ease the look toward the gaze, frame-rate independent.
        cam.look += (gaze - cam.look) * (1f - exp(-lookDt / 110f))
        look = cam.look
        // Each axis spans −0.5..0.5 across the scene before scaling by design.parallax, and it is
        // zero for touch, no pointer or reduced motion.
        parallax = if (night.mouse && ptr != null && !reduce) Offset(ptr.x / width - 0.5f, ptr.y / height - 0.5f) * design.parallax
        else Offset.Zero

        // Audio drives bass, beat and vocal; with no audio all stay at zero.
        val a = stage?.a
        val fleetPlaying = stage?.track?.value?.playing == true
        // Mood removes bass entirely at 1 but cuts beat by at most 60%.
        bass = if (a != null) a.bass * (1f - a.mood) else 0f
        beat = if (a != null) a.beat * (1f - a.mood * 0.6f) else 0f
        // Vocal is boosted 1.4×, so 0.5 gives 0.7 and anything from about 0.72 up saturates at 1,
        // and sing is zero unless a track is playing.
        sing = if (fleetPlaying && a != null) (a.vocal * 1.4f).coerceIn(0f, 1f) else 0f

        // Lantern position in scene px.
        lampX = ghostX + (LANTERN_LOCAL.x - 100f) / 200f * ghostScale
        lampY = ghostY + (LANTERN_LOCAL.y - 100f) / 200f * ghostScale
        // Distance to the farthest corner, kept at least 1 so it is safe as a divisor.
        dMax = hypot(maxOf(lampX, width - lampX), maxOf(lampY, height - lampY)).coerceAtLeast(1f)
        // Ambience is scaled by (band + 1) / band before smoothing, so with band 3 an ambience of
        // 0.75 already reaches 1.
        ghostLit = (ambience * (band + 1f) / band).smooth()
        artHome = page == Tab.HOME && SentryArt.homeReady
        drawnWorld = page == Tab.HOME
        // The backdrop reaches 30% of the way from the horizon to the bottom.
        val pageBackdrop = (height - horizonY) * 0.30f
        backdropH = horizonY + pageBackdrop
        // Home art (1120×1540): covers the width and reaches 14% below the horizon;
        // bobs gently unless motion is reduced.
        homeFill = max(width / 1120f, (horizonY + (height - horizonY) * 0.14f) / 1170f)
        homeDw = homeFill * 1120f; homeDh = homeFill * 1540f
        homeOffX = (width - homeDw) / 2f
        val homeBob = if (reduce) 0f else sin(TAU * loop(7000L)) * 2.dp.toPx() * motion
        // When the art is taller than the scene it moves up by 35% of the overflow (2500 on 2000
        // gives −175), otherwise it sits 2 dp high, with the bob added either way.
        homeOffY = (if (homeDh > minOf(homeDh, height)) (minOf(homeDh, height) - homeDh) * 0.35f else -2.dp.toPx()) + homeBob
        homeBandBottom = homeOffY + homeDh
        // With home art, the backdrop ends at the art's bottom edge.
        if (artHome) backdropH = minOf(homeBandBottom, height)
        // A page change fades from the previous background over 350 ms.
        if (bgFade.last != page) {
            // With reduced motion no fade starts and bgFadeP stays 1.
            if (bgFade.last != null && !reduce) { bgFade.from = bgFade.last; bgFade.startMs = now }
            bgFade.last = page
        }
        bgFadeP = 1f
        if (bgFade.from != null) {
            // 175 ms into a fade gives 0.5, and reaching 1 clears the fade.
            bgFadeP = ((now - bgFade.startMs) / 350f).coerceIn(0f, 1f)
            if (bgFadeP >= 1f) bgFade.from = null
        }

        // Hero grow progress, clamped; non-finite reads as 0.
        heroF = (if (sampledHero.isFinite()) sampledHero else 0f).coerceIn(0f, 1f)
        // Sail film: play the sail-in clip when leaving Home, then settle once each clip ends.
        val kindCur = if (page == Tab.HOME) 0 else 1
        // Only a move from Home to another Tab starts the sail-in clip.
        if (sail.lastKind == 0 && kindCur == 1 && page is Tab && !reduce) {
            sail.mode = 1; SentryArt.sailInFile?.run { start(now) }
        }
        sail.lastKind = kindCur
        if (kindCur == 1 && !reduce) {
            // Mode 1 drops to 0 when the sail-in clip ends, mode 2 moves to 3 when the sail-out
            // clip ends, and a missing clip counts as ended.
            if (sail.mode == 1 && !(SentryArt.sailInFile?.isPlaying(now) ?: false)) sail.mode = 0
            if (sail.mode == 2 && !(SentryArt.sailOutFile?.isPlaying(now) ?: false)) sail.mode = 3
        }

        // Sky gradient stops blended across night, day, golden hour and overcast.
        skyMidC = skyStop(
            lerp(OFF_SKY_MID, palette.skyMid, ambience),
            DAY_SKY_MID,
            goldMid,
            OVERCAST_MID,
            0.7f,
        )
        skyHorizonC = skyStop(
            lerp(OFF_SKY_HORIZON, palette.skyHorizon, ambience),
            DAY_SKY_HORIZON,
            goldHorizon,
            OVERCAST_HORIZON,
            0.95f,
        )

        syncAliases()
        // Layers paint back to front, so each call covers the ones before it.
        drawPaintings()
        drawHomeLight()
        drawSky()
        drawStars()
        drawMilkyWay()
        drawMoon()
        drawSun()
        drawAurora()
        drawShootingStar()
        drawClouds()
        drawBirds()
        drawIslands()
        drawMist()
        drawRainFar()
        drawHalo()
        drawWater(this)
        drawNearShore()
        // Blood tint: a red colour wash, then a dark multiply.
        if (blood > 0.005f) {
            val red = Color(0xFFC0121F)
            drawRect(red, alpha = blood, blendMode = BlendMode.Color)
            drawRect(Color(0xFF5E0410), alpha = blood * 0.4f, blendMode = BlendMode.Multiply)
        }
        drawGhost()
        drawFireflies()
        // Rain in front of the ghost appears only on the Home page.
        if (drawnWorld) rainLayer(1)
        drawWakeSequence()
    }

    /*
     * Draws a night scene from per-frame values held in mutable fields: two layers of rain streaks, a
     * terrain band built as a path, and a painted home or sub backdrop. Callers set size, horizon,
     * yaw, zoom, rain and the home painting's geometry and light levels, and the DrawScope methods
     * then read them. drawPaintings picks the painting kind from page and crossfades from bgFade.from
     * while bgFadeP is below 1. The home painting is drawn as a stack of images clipped above
     * homeBandBottom. Its bottom strip is then tiled down to the screen bottom, with washes and
     * gradients laid over both parts.
     */
    /**
     * Layer 0 falls from above the screen to backdropH or horizonY, and other layers fall to the
     * full height. Each RAIN row whose fifth value equals layer is one streak.
     */
    private fun DrawScope.rainLayer(layer: Int) {
        if (rain <= 0.01f) return
        val top = if (layer == 0) {
            if (artHome) backdropH else horizonY
        } else height
        if (top <= 0f) return
        // Streaks start 30dp above the top. With density 1, top 500 and phase 0.5, y = 0.5 * 530 -
        // 30 = 235.
        val over = -30.dp.toPx()
        val slant = wind * 0.12f + 0.18f
        val wlen = (if (layer == 0) 0.8f else 1.1f).dp.toPx()
        // rain 0.5 walks only the first half of the rows, so drops thin out in row order.
        for (i in 0 until (RAIN.size * rain).toInt()) {
            val r = RAIN[i]
            if (r[4].toInt() != layer) continue
            val y = ((loop(r[2].toLong()) + r[1]) % 1f) * (top - over) + over
            val near = if (layer == 0) 0.5f else 1.2f
            // The double modulo keeps the value in [0, 1.5) when it is negative, and values above
            // 1.2 wrap to [-0.3, 0). Example: 0.1 - 0.4 * 0.5 = -0.1 becomes 1.4, which wraps to
            // -0.1.
            var cx = (((r[0] - yaw * near) % 1.5f) + 1.5f) % 1.5f
            if (cx > 1.2f) cx -= 1.5f
            // cx 0.5 lands on centerX, and lower drops are pushed sideways by slant in proportion
            // to how far they have fallen.
            val x = centerX + (cx - 0.5f) * width * zoom + (y - over) * slant
            // The 20px margin keeps streaks whose tail is still partly on screen.
            if (x < -20f || x > width + 20f) continue
            val vy = r[3].dp.toPx()
            // Fade the drop out as it reaches the bottom of its band.
            val fade = (if (layer == 0) 0.22f else 0.3f) * rain *
                smooth((top - y) / 20.dp.toPx())
            if (fade <= 0.01f) continue
            // Each streak runs from its head back up along the slant by vy pixels.
            drawLine(
                rainInk.copy(alpha = fade),
                Offset(x - slant * vy, y - vy), Offset(x, y),
                strokeWidth = wlen, cap = StrokeCap.Round
            )
        }
    }

    /** Builds the terrain band under the horizon as a closed path from bumps
     *  given as (center, half-width, height) triples in [hz], parallaxed by
     *  yaw and zoom. [edge] traces the band's top only where there is land. */
    private fun isle(path: Path, edge: Path, hz: FloatArray, par: Float) {
        // Samples 73 columns. A bump adds (1 - t²)² times its height when |t| < 1, with a sine
        // ripple of up to about ±20%; at t = 0.5 the factor is 0.5625.
        path.reset()
        edge.reset()
        // Starting and ending 2px past each side and 1px below the horizon closes the fill with no
        // gap at the edges.
        path.moveTo(-2f, horizonY + 1f)
        val step = 72
        var drawing = false
        for (i in 0..step) {
            val xp = i * width / step
            val u = (xp - centerX) / (width * zoom) + 0.5f + yaw * par
            var h = 0f
            // hz is read in steps of three, so its length must be a multiple of 3 and each
            // half-width must be nonzero.
            for (k in hz.indices step 3) {
                val t = (u - hz[k]) / hz[k + 1]
                if (t > -1f && t < 1f) {
                    val b = 1f - t * t
                    h += b * b * hz[k + 2] *
                        (sin(47f * u + k) * 0.14f + 1f + sin(131f * u + k * 2f) * 0.06f)
                }
            }
            val y = horizonY - skyHeight * h * zoom
            path.lineTo(xp, y)
            // The ridge edge: only where there's actual land (h above noise).
            if (h > 0.0008f) {
                if (!drawing) edge.moveTo(xp, y) else edge.lineTo(xp, y)
                drawing = true
            } else drawing = false
        }
        path.lineTo(width + 2f, horizonY + 1f)
        path.close()
    }

    /** Draws the painted backdrop for the current page (kind 0 = home,
     *  1 = sub), crossfading over the previous page's kind while [bgFade]
     *  runs. */
    private fun DrawScope.drawPaintings() {
        // Any page other than Tab.HOME counts as kind 1. The crossfade runs only when from is set,
        // differs from kind and bgFadeP is below 1. The old kind is then drawn opaque under the
        // new one.
        val kind = if (page == Tab.HOME) 0 else 1
        val from = bgFade.from?.let { if (it == Tab.HOME) 0 else 1 }
        if (from != null && from != kind && bgFadeP < 1f) {
            drawPaintingKind(from, 1f)
            drawPaintingKind(kind, bgFadeP)
        } else {
            drawPaintingKind(kind, 1f)
        }
    }

    private fun DrawScope.drawPaintingKind(kind: Int, alpha: Float) =
        if (kind == 0) drawHomePainting(alpha) else drawSubPainting(alpha)

    private fun DrawScope.drawHomePainting(alpha: Float) {
        val home = SentryArt.homeAwake ?: return
        if (!(width > 1f && height > 1f && homeFill.isFinite() && homeFill > 0.01f)) return
        val sync = SentryArt.homeSleeping
        val hide = max(ghostLit, dimLevel)

        // The sleeping portrait shows as the ghost light and dimming drop,
        // or as the hero fades out.
        val sleepA = max(
            smooth(((1f - hide) - 0.55f) / 0.4f), 1f - heroF
        )

        // Saturation is 1 only when some input pushes it there; at all zeros the filter turns the
        // image grey. Example: dimLevel 1 with nothing else gives 0.55.
        val sat = max(max(ghostLit, dimLevel * 0.55f), ember * 0.6f).coerceIn(0f, 1f)
        val filter = if (sat < 0.999f) ColorFilter.colorMatrix(
            ColorMatrix().apply { setToSaturation(sat) }
        ) else null
        val off = IntOffset(homeOffX.toInt(), homeOffY.toInt())
        val size = IntSize(homeDw.toInt().coerceAtLeast(1), homeDh.toInt().coerceAtLeast(1))
        // coverA peaks at 0.2 of alpha when hide is 0.
        val coverA = (1f - hide) * 0.2f * alpha

        // The painting stack is drawn clipped to the band above homeBandBottom.
        val homeAbove = min(homeBandBottom, height)
        // Awake, noref (danceA) and sleeping (sleepA) images share one rect and filter and are
        // stacked in that order.
        withTransform({ clipRect(0f, 0f, width, homeAbove) }) {
            drawImage(
                home, dstOffset = off, dstSize = size,
                alpha = alpha, colorFilter = filter, filterQuality = FilterQuality.Medium
            )
            SentryArt.homeAwakeNoref?.let { noRef ->
                if (danceA > 0.001f) {
                    drawImage(
                        noRef, dstOffset = off, dstSize = size,
                        alpha = danceA * alpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                    )
                }
            }
            if (sync != null && sleepA > 0.001f) {
                drawImage(
                    sync, dstOffset = off, dstSize = size,
                    alpha = sleepA * alpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                )
            }
            // Black wash over the whole band.
            if (coverA > 0.01f) {
                drawRect(Color.Black.copy(alpha = coverA), Offset.Zero, Size(width, homeAbove))
            }

            // Darken toward the band bottom once the band reaches past 82%
            // of the painting's height.
            val waterTop = homeOffY + homeFill * 1170f * 0.82f
            if (homeAbove - waterTop > 1f) {
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.55f to Color.Black.copy(alpha = alpha * 0.28f),
                        1f to Color.Black.copy(alpha = alpha * 0.28f),
                        startY = waterTop, endY = homeAbove
                    ),
                    Offset.Zero, Size(width, homeAbove)
                )
            }
        }

        // Nothing is tiled when the band reaches within 1px of the screen bottom.
        if (!(homeAbove < height - 1f)) return
        // Below the band, tile the bottom strip of the painting down to the
        // screen bottom, mirroring every other copy so the seams don't repeat.
        val cutW = min(home.width, sync?.width ?: home.width)
        val cutH = min(home.height, sync?.height ?: home.height)
        val cutY = (cutH * 0.8961039f).toInt().coerceIn(0, (cutH - 1).coerceAtLeast(0))
        val cutOff = IntOffset(0, cutY)
        val cutSize = IntSize(cutW, (cutH - cutY).coerceAtLeast(1))
        // On-screen strip height, scaled like the painting's width.
        val shortH = (cutH - cutY) * (homeDw / cutW)
        val cutPairs = buildList {
            add(home to alpha)
            SentryArt.homeAwakeNoref?.let { noRef ->
                if (danceA > 0.001f) add(noRef to danceA * alpha)
            }
            if (sync != null && sleepA > 0.001f) add(sync to sleepA * alpha)
        }
        if (shortH.isFinite() && shortH > 0f) for ((image, imageAlpha) in cutPairs) {
            // Tiles start 1px above homeAbove to overlap the band, and the first tile is mirrored.
            var top = homeAbove - 1f
            var flip = true
            while (top < height - 0.5f) {
                // The next d0 is the rounding of the same top, so tiles abut without gaps, and
                // each tile is at least 1px tall.
                val d0 = top.roundToInt()
                top += shortH
                val d1 = top.roundToInt().coerceAtLeast(d0 + 1)
                val dOff = IntOffset(homeOffX.roundToInt(), d0)
                val dSize = IntSize(homeDw.roundToInt().coerceAtLeast(1), d1 - d0)
                if (flip) {
                    // Mirror the strip vertically within its own slot.
                    withTransform({
                        // Maps y to d0 + d1 - y, so the slot [d0, d1] flips onto itself.
                        translate(0f, (d0 + d1).toFloat())
                        scale(1f, -1f, Offset.Zero)
                    }) {
                        drawImage(
                            image, cutOff, cutSize, dOff, dSize,
                            imageAlpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                        )
                    }
                } else {
                    drawImage(
                        image, cutOff, cutSize, dOff, dSize,
                        imageAlpha, colorFilter = filter, filterQuality = FilterQuality.Medium
                    )
                }
                flip = !flip
            }
        }
        // Same black wash over the tiled area.
        if (coverA > 0.01f) {
            drawRect(
                Color.Black.copy(alpha = coverA),
                Offset(0f, homeAbove - 1f),
                Size(width, height - homeAbove + 1f)
            )
        }
        // Darkens the tiled area from 0.28 to 0.40 of alpha going down.
        drawRect(
            Brush.verticalGradient(
                0f to Color.Black.copy(alpha = alpha * 0.28f),
                1f to Color.Black.copy(alpha = alpha * 0.40f),
                startY = homeAbove, endY = height
            ),
            Offset(0f, homeAbove - 1f), Size(width, height - homeAbove + 1f)
        )
        // Fade the bottom tenth of the screen into the water colour.
        val chromeTop = height * 0.9f
        if (height - chromeTop > 1f) drawRect(
            Brush.verticalGradient(
                0f to Color.Transparent, 1f to OFF_WATER_BOTTOM.copy(alpha = alpha),
                startY = chromeTop, endY = height
            ),
            Offset.Zero, Size(width, height)
        )
    }


    /*
     * Plays the home tab's wake or sleep animation and draws shading over it for each frame. The
     * single drawing method reads per-frame state from private fields: canvas size, clock, where the
     * home artboard sits, and the connection and idle flags. It advances the WakeFilm's progress, hold
     * time and fade, which then set how strong every layer is. The animation is drawn clipped above
     * the home band and repeated in reflected strips below it, then covered with dimming, shade, floor
     * and water gradients.
     */
    private var e = 0f
    private var h = 0f
    var seqConnected = false
    private var w = 0f
    private val wake = WakeFilm()
    var seqIdle = true

    private fun DrawScope.drawWakeSequence() {
        val wake = this@SceneFrame.wake
        if (!wake.active) return
        // Leaving the home tab switches the sequence off instead of pausing it, so coming back
        // does not resume it.
        if (page != Tab.HOME) { wake.active = false; return }
        if (!artHome) return
        val file = if (wake.dir > 0) SentryArt.wakeFile else SentryArt.sleepFile
        if (file == null) { wake.active = false; return }

        // Clamping the step to 0–100 ms means a long stall or a clock that goes backwards cannot
        // jump the animation, so a 500 ms gap advances it by only 100 ms.
        val dt = (now - wake.lastMs).coerceIn(0L, 100L)
        wake.lastMs = now
        if (file.isPlaying(now)) {
            // Progress covers its whole range in WAKE_FILM_MS of playback, and the sign of dir sets
            // its direction, so a 16 ms frame moves it about 0.0135.
            wake.prog = (wake.prog + wake.dir * dt / WAKE_FILM_MS)
                .coerceIn(0f, 1f)
            wake.holdMs = 0L
        } else {
            // Once the file stops playing, progress snaps to the end pose for its direction.
            wake.prog = if (wake.dir > 0) 1f else 0f
            // A wake sequence waits for seqConnected and a sleep sequence waits for seqIdle before
            // it fades out.
            val settled = if (wake.dir > 0) seqConnected else seqIdle
            if (wake.failed || settled) {
                // The fade reaches 1 after 150 ms of frames.
                wake.fade += dt / 150f
            } else {
                // Not settled yet: hold the end pose, and only start fading
                // once the hold has run past 12 seconds.
                wake.holdMs += dt
                if (wake.holdMs > 12000L) wake.fade += dt / 150f
            }
            if (wake.fade >= 1f) { wake.active = false; return }
        }

        // Fade in over 120ms from the sequence start, fade out with wake.fade.
        val seqFade = ((now - wake.startMs) / 120f).coerceIn(0f, 1f) *
            (1f - wake.fade).coerceIn(0f, 1f)
        if (seqFade <= 0.003f) return

        // Skip drawing while the home scale is not a usable finite factor.
        if (!homeFill.isFinite()) return
        if (homeFill <= 0.01f) return

        val bandTop = min(homeBandBottom, h)
        clipRect(0f, 0f, w, bandTop) {
            file.draw(
                drawContext.canvas,
                Rect(homeOffX, homeOffY, homeDw + homeOffX, homeOffY + homeDh),
                seqFade,
                now,
            )
        }

        // Below the band, repeat the artboard in strips of 160 * homeFill,
        // alternating between a vertically mirrored and an upright copy.
        if (bandTop < h - 1f) {
            val stripH = 160f * homeFill
            if (stripH.isFinite() && stripH > 0f) {
                var mirrored = true
                var y = bandTop - 1f
                while (y < h - 0.5f) {
                    // Strip edges are rounded to whole pixels, and each strip is at least one
                    // pixel tall, so neighbouring strips meet without gaps.
                    val top = y.roundToInt()
                    val next = y + stripH
                    val bottom = next.roundToInt().coerceAtLeast(top + 1)
                    clipRect(0f, top.toFloat(), w, bottom.toFloat()) {
                        if (mirrored) {
                            withTransform({
                                // Flipping around a point 1540 scaled units down puts artboard row
                                // 1540 at y and row 1380 at y + stripH, so the mirrored strip
                                // reflects the bottom 160 rows.
                                translate(homeOffX, y + homeFill * 1540f)
                                scale(homeFill, -homeFill, Offset.Zero)
                            }) {
                                file.draw(drawContext.canvas, Rect(0f, 0f, 1120f, 1540f), seqFade, now)
                            }
                        } else {
                            withTransform({
                                // The upright copy is shifted so artboard row 1380 lands at y,
                                // which shows those same bottom 160 rows the right way up.
                                translate(homeOffX, y - 1380f * homeFill)
                                scale(homeFill, homeFill, Offset.Zero)
                            }) {
                                file.draw(drawContext.canvas, Rect(0f, 0f, 1120f, 1540f), seqFade, now)
                            }
                        }
                    }
                    mirrored = !mirrored
                    y = next
                }
            }
        }

        // Darken the whole scene while the sequence is short of its end pose.
        val dim = (1f - wake.prog) * 0.2f * seqFade
        if (dim > 0.01f) {
            drawRect(Color.Black.copy(alpha = dim), size = Size(w, h))
        }

        // The shade starts 959.4 artboard units (1170 × 0.82) below the artboard top, scaled by
        // homeFill.
        val shadeTop = homeOffY + 1170f * homeFill * 0.82f
        if (bandTop - shadeTop > 1f) {
            val shade = Color.Black.copy(alpha = seqFade * 0.28f)
            drawRect(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.55f to shade,
                    1f to shade,
                    startY = shadeTop,
                    endY = bandTop,
                ),
                size = Size(w, bandTop),
            )
        }

        if (bandTop < h - 1f) {
            val floorBrush = Brush.verticalGradient(
                0f to Color.Black.copy(alpha = seqFade * 0.28f),
                1f to Color.Black.copy(alpha = seqFade * 0.4f),
                startY = bandTop,
                endY = h,
            )
            // The rect starts one pixel above bandTop so it overlaps the seam at the band edge.
            drawRect(
                floorBrush,
                topLeft = Offset(0f, bandTop - 1f),
                size = Size(w, h - bandTop + 1f),
            )
        }

        // Wash the bottom tenth of the screen into the water color.
        if (h - h * 0.9f > 1f) {
            val waterBrush = Brush.verticalGradient(
                0f to Color.Transparent,
                1f to OFF_WATER_BOTTOM.copy(alpha = seqFade),
                startY = h * 0.9f,
                endY = h,
            )
            // The rect covers the full screen, but the brush is transparent above 0.9 × h.
            drawRect(waterBrush, size = Size(w, h))
        }
    }

    /*
     * Paints a scene-covering backdrop image and layers animated effects over it inside a Compose
     * DrawScope. drawSubPainting reads the scene size, safe top inset and the animation fields held by
     * SceneFrame, scales the painting to cover the scene, and derives one offset and size that every
     * image layer shares. The layers are drawn in a fixed order, and each one paints over the ones
     * before it: base painting, sail film or resting layer, sleep backdrop, bottom fade, sea glow and
     * wave lines, sparkles, sleep layer, ghost dim, and readability scrim. Each layer's alpha is
     * multiplied by the caller's alpha.
     */
    // Scene size in px.
    private var sceneW = 0f
    private var sceneH = 0f
    var safeTopPx = 0f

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


    /*
     * Draws a lighting pass over the illustrated home art: a flickering lantern glow, a faint sun
     * bloom, a dancing ghost animation, drifting sleep marks and floor ambience clipped below the
     * floor line. The per-frame fields must be set before drawHomeLight runs. It reads them and writes
     * only danceFilmFor. Art-local coordinates map to screen as offset plus local value times
     * homeFill. The larger of ghostLit and dimLevel drives most intensities, while night and
     * markerFade hide the lantern light and the dance.
     */
    private var danceFilmFor: AnimFile? = null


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

    /*
     * Paints the night-sky layers of a scene onto a Compose DrawScope: a vertical sky gradient, a
     * field of twinkling stars, and a tilted Milky Way band with speckle and soft nebula glows. All
     * layers read the same mutable fields, so those must be set before any draw extension runs. Every
     * layer returns early when artHome is true, drawnWorld is false or horizonY is not positive. Stars
     * and the Milky Way also need starK above 0.01, clip to the area above horizonY, and shift with
     * yaw and parallax.
     */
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

    /*
     * Draws the sky's sun and moon into a Compose DrawScope, clipped to the band above horizonY.
     * drawMoon and drawSun read arc positions and altitudes from dayLight, map them to screen
     * coordinates shifted by parallax, and store position, tint and visibility in fields before
     * deciding whether to draw anything. drawMoon then calls runRays, which paints the rotating ray
     * wedges and ends with drawCrescent. Both of those read the moon fields set moments earlier, so
     * they only give correct results after drawMoon has updated them.
     */
    /**
     * Both draw methods require this to be non-null.
     */
    private val dayLight: DayLight get() = dl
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
                val dot = 6.dp.toPx()
                withTransform({
                    translate(bx, by)
                    scale(dot, dot, Offset.Zero)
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


    /*
     * Draws two night-sky effects from mutable per-frame fields: an aurora and an occasional shooting
     * star. The aurora is recorded into a downscaled offscreen GraphicsLayer, then blitted through
     * clip, zoom, pan and scale transforms, with vertical rays drawn over it. The layer is re-recorded
     * only when its cache is stale or its palette or size changes. Geometry, zoom, lamp, audio, clock
     * and flag fields must be set before either draw call. Each shooting star is derived from the
     * clock alone, so repeated frames agree.
     */
    var skyH = 0f
    var hz = 0f
    var cx = 0f

    // Packed x/y parallax floats.
    var par = 0L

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

    /*
     * Paints the sky layers of one scene frame onto a Compose DrawScope: a cloud bank, an occasional
     * bird flock, two island ranges, horizon mist, far rain and a halo around the ghost. Every draw
     * method reads the same per-frame fields (size, horizon, daylight, weather, swipe yaw, ghost
     * position and the wall time) and writes nothing back except the island colours and the reused
     * paths. Each layer except the rain returns early on the art home or before the world is drawn.
     * Callers must assign dayLight before the cloud, bird or island passes run.
     */
    private var b = 0f
    private var hoverK = 0f

    // Paths rebuilt every frame, reused here instead of allocating new ones per draw.
    private val birdPath = Path()
    /**
     * Two paths per island range: index 0 and 2 are filled, 1 and 3 are stroked as rims.
     */
    private val isles = Array(4) { Path() }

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
    /**
     * Must be assigned before drawWater reaches the ghost-mirror branch, because that branch reads
     * its size and records into it.
     */
    lateinit var mirrorLayer: GraphicsLayer
    private var phase1 = 0f
    private var phase2 = 0f
    private var sampledHov = 0f
    private var sampledShow = 0f
    private var auroraScale = 0f
    private var yawAmp = 0f
    /**
     * Read as a pair: slot 0 is compared with now as a time in milliseconds, and slot 1 is
     * compared with the square size of the recorded mirror.
     */
    private val ghostRec: LongArray

    init { ghostRec = longArrayOf(0L, -1L) }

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
            shimmer(moonX, moonY, moonTint, moonPower * 0.75f, 1f)
            // Flicker factor for the lamp's shimmer: two waves multiplied together, scaled by 0.14
            // and centered on 0.86.
            val lamp = wave(733L) * 0.14f * wave(491L, 0.31f) + 0.86f
            shimmer(lampX, lampY, lerp(palette.light, Color(0xFF00E68C), 0.35f), ghostLit * 0.9f * lamp, 0.8f)
            // The smooth argument is 0 at sunAlt −0.02 and 1 at 0.06, so the sun's shimmer fades
            // in over that band of altitudes.
            val dayBright = sunVis * smooth((dayLight.sunAlt + 0.02f) / 0.08f)
            shimmer(sunX, sunY, sunTint, dayBright * 0.9f, dayLight.golden * 0.9f + 1.0f)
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
                    ring(rc, px, py, at, 14f, 0.32f * rain)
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
                        ring(rc, px, py, at, 30f, 0.38f)
                        // The inner ring starts when at reaches 0.25, and at is remapped so the
                        // inner ring spans 0.25…1. For example, at 0.625 gives 0.5. Before 0.25
                        // its alpha is 0.
                        ring(rc, px, py, (at - 0.25f).coerceAtLeast(0f) / 0.75f, 22f, if (at > 0.25f) 0.3f else 0f)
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

    /*
     * Draws water-surface effects and a centred sentry layer inside a Compose DrawScope. The private
     * fields hold shared scene state that every method reads: w and h bound the drawing area, hz is
     * the horizon row, zoom scales sizes, and motion scales sideways drift. shimmer and ring place
     * their marks below hz using depth ratios. drawSentryLayer combines the lighting levels into a
     * fade and then masks the result with a vertical gradient.
     */
    private var gs = 0f

    // Reflected light on the water below a source: a soft stretched glow plus twinkling glitter streaks.
    private fun DrawScope.shimmer(x: Float, y: Float, color: Color, strength: Float, spread: Float) {
        // Returns early when the reflection is too faint or its source is more than 90dp past
        // either side.
        if (strength <= 0.01f || x < -90f.dp.toPx() || x > w + 90f.dp.toPx()) return

        // Example: h=1000, hz=600, y=200 gives max(300, 360)=360, and the cap of 400 leaves 360.
        val reach = min(h - hz, max(h * 0.3f, (hz - y) * 0.9f))
        // spread=1 gives 26dp and spread=2 gives 56dp, both before zoom.
        val glowWidth = ((spread - 1f) * 30f + 26f).dp.toPx() * zoom
        // Scales the radius-1 circle into an ellipse with half-width glowWidth and half-height
        // 0.42·reach, centred 0.32·reach below the horizon.
        withTransform({
            translate(x, hz + 0.32f * reach)
            scale(glowWidth, 0.42f * reach, Offset.Zero)
        }) {
            drawCircle(
                DOT_GLOW, 1f, Offset.Zero, (strength * 0.55f).coerceIn(0f, 1f),
                colorFilter = ColorFilter.tint(color, BlendMode.Modulate)
            )
        }

        val strokePx = 1.1f.dp.toPx()
        for (g in GLITTER) {
            val depth = g[0]
            // Raising depth to the power 1.7 packs the streaks closer to the horizon.
            val gy = hz + 2f.dp.toPx() + depth.pow(1.7f) * reach
            val spreadPx = (58f * depth + 5f).dp.toPx() * zoom * spread
            val gx = x + g[1] * spreadPx + wave(4300L, g[3]) * (4f * depth + 1f).dp.toPx() * motion
            // Remaps the wave around 0.5 and cubes it, so each streak brightens only briefly near
            // its peak.
            val twinkle = (wave(g[4].toLong(), g[3]) * 0.5f + 0.5f).pow(3)
            // Alpha drops with depth and with sideways offset, while the 0.12 floor keeps streaks
            // faintly visible between twinkles.
            val a = ((1f - depth).pow(1.2f) * strength * (0.88f * twinkle + 0.12f) *
                (1f - abs(g[1]) * 0.55f)).coerceIn(0f, 1f)
            if (a <= 0.01f) continue
            val half = (7f * depth + 1.2f).dp.toPx() * g[2] * zoom * (twinkle * 0.4f + 0.6f)
            drawLine(
                color.copy(alpha = a), Offset(gx - half, gy), Offset(gx + half, gy),
                strokePx * (depth * 0.6f + 0.8f), StrokeCap.Round
            )
        }
    }

    // Expanding ripple ring, flattened and scaled by its depth below the horizon.
    private fun DrawScope.ring(color: Color, x: Float, y: Float, progress: Float, size: Float, strength: Float) {
        // Example: hz=600, h=1000, y=800 gives 0.5. The floor of 0.08 keeps rings near the horizon
        // visible, and max(…,1f) avoids dividing by zero.
        val depth = ((y - hz) / max(h - hz, 1f)).coerceIn(0.08f, 1f)
        val radius = (size * progress + 2f).dp.toPx() * depth * zoom
        // Fades linearly to zero as progress reaches 1.
        val a = (1f - progress) * strength
        if (a > 0.005f) {
            drawOval(
                color.copy(alpha = a.coerceIn(0f, 1f)),
                Offset(x - radius, y - 0.22f * radius),
                Size(2f * radius, radius * 0.44f),
                style = Stroke(0.9f.dp.toPx())
            )
        }
    }

    // Draws the sentry centred in the layer and fades it out towards the top.
    private fun DrawScope.drawSentryLayer(
        canvasSize: Int,
        dim: Float,
        pulse: Float,
        glowColor: Color,
        shape: SentryShape,
        body: SolidColor,
        outline: SolidColor
    ) {
        val side = canvasSize.toFloat()
        // Centres the gs-sized sentry in the square layer.
        val dx = (side - gs) / 2f
        val dy = (side - gs) / 2f
        translate(dx, dy) {
            if (SentryArt.ready) {
                val lit = max(max(ghostLit, b), max(sampledHov, sampledShow))
                // When sampledShow exceeds 0.05, the argument is fixed at -1.375; otherwise lit=0
                // gives 1.125 and lit=0.45 gives 0.
                val fade = smooth(((if (sampledShow > 0.05f) 0f else 1f - lit) - 0.55f) / 0.4f)
                drawSentryArt(gs, max(ghostLit, b), fade, 1f - dim, pulse, glowColor, false)
            } else {
                drawSentryShape(shape, gs, body, outline, 1f)
            }
        }
        // DstIn keeps the drawn pixels scaled by the gradient's alpha: transparent at the top, 35%
        // at 0.45 of the height, and full from 0.85 down.
        drawRect(
            Brush.verticalGradient(
                0f to Color.Transparent,
                0.45f to Color.White.copy(alpha = 0.35f),
                0.85f to Color.White,
                startY = 0f,
                endY = side
            ),
            blendMode = BlendMode.DstIn
        )
    }

    /*
     * Draws the near-shore foreground of a water scene: lily pads, some with blossoms, lie on the
     * water band below the horizon, then reeds, leaf blades and cattails rise from the bottom edge on
     * both sides. Every value it reads is a mutable field of the class: size, horizon, daylight blend,
     * colour strength, wind, yaw, zoom and motion. Colours blend from a night to a day palette by dayK
     * and are toned by vivid through muted. Positions sway by wave offsets scaled by motion, and one
     * Path field is reset and refilled for each reed.
     */
    private fun DrawScope.drawNearShore() {
        // Drawing needs the horizon at least 40dp above the bottom; at density 2 with h=800px, hz
        // must be under 720px.
        if (!artHome && drawnWorld && hz < h - 40.dp.toPx()) {
            // Clamping hz at 0 lets a horizon above the top edge still give a water band of the
            // full height.
            val wh = h - max(hz, 0f)

            // — lily pads, set flat on the water like plates on a glass —
            val padDay  = lerp(LILY_PAD_NIGHT, muted(LILY_PAD, vivid), dayK)
            // Rim colour moves toward white by 0.18 at night and by 0.28 at full day.
            val padH    = lerp(padDay, Color.White, dayK * 0.1f + 0.18f)
            for (lp in LILIES) {
                // Each pad row reads [0] as a horizontal fraction, [1] as depth down the water
                // band, [2] as a radius in dp, [3] as a tilt in degrees and [4] as a blossom flag;
                // for example, hz=200, h=800 and [1]=0.5 give baseY=500 before the bob.
                val baseY = max(hz, 0f) + lp[1] * wh + wave(5200L, lp[0]) * 1.2f.dp.toPx() * motion
                // This local cx shadows the field and shifts by yaw at 1.3 times the pad's width
                // share; [0]=0.5 with yaw=0 lands on the field cx.
                val cx    = this@SceneFrame.cx + (lp[0] - 0.5f - yaw * 1.3f) * w * zoom
                // Depth scales the radius from 0.55 at the horizon up to 1.15 at the bottom.
                val rx    = lp[2].dp.toPx() * zoom * (lp[1] * 0.6f + 0.55f)
                val ry    = rx * 0.36f                       // squashed onto the plane
                // Pads more than two radii outside the screen are skipped.
                if (cx < -rx * 2f || cx > w + rx * 2f) continue
                val tilt  = lp[3] + wave(9000L, lp[0] * 3f) * 6f * motion
                // soft contact shadow + the pad itself
                drawOval(
                    color   = Color.Black.copy(alpha = 0.18f),
                    topLeft = Offset(cx - rx * 1.05f, baseY - ry + 1.5f.dp.toPx()),
                    size    = Size(rx * 2.1f, rx * 2f * 0.36f),
                )
                // Drawing a circle inside a 0.36 vertical squash makes it lie flat; stroke widths
                // are divided by 0.36 so the squashed horizontal edges keep about their dp width.
                scale(scaleX = 1f, scaleY = 0.36f, pivot = Offset(cx, baseY)) {
                    val start = tilt + 14f
                    // The arc covers tilt+14 to tilt+346, so the 28° notch is centred on the tilt
                    // angle.
                    drawArc(
                        color      = padDay,
                        startAngle = start,
                        sweepAngle = 332f,
                        useCenter  = true,
                        topLeft    = Offset(cx - rx, baseY - rx),
                        size       = Size(rx * 2f, rx * 2f),
                    )
                    // the notch left open by the arc, a highlight rim and a vein
                    drawArc(
                        color      = padH.copy(alpha = 0.35f),
                        startAngle = start,
                        sweepAngle = 332f,
                        useCenter  = false,
                        topLeft    = Offset(cx - rx, baseY - rx),
                        size       = Size(rx * 2f, rx * 2f),
                        style      = Stroke(0.9f.dp.toPx() / 0.36f),
                    )
                    // The vein points at tilt+180, opposite the notch.
                    val vein = (tilt + 180f) * PI.toFloat() / 180f
                    drawLine(
                        color       = padH.copy(alpha = 0.18f),
                        start       = Offset(cx, baseY),
                        end         = Offset(cx + cos(vein) * rx * 0.85f,
                            baseY + sin(vein) * rx * 0.85f),
                        strokeWidth = 0.8f.dp.toPx() / 0.36f,
                    )
                }
                // an occasional blossom
                if (lp[4] > 0.5f) {
                    // Petals keep at least half of the vivid colour strength.
                    val petal = muted(lerp(Color(0xFFF3D5E2), Color(0xFFFFF4F8), dayK), vivid * 0.5f + 0.5f)
                    val br    = rx * 0.34f
                    val flY   = baseY - br * 0.35f
                    // a soft blush on the water around the flower
                    if (dayK < 0.6f) drawCircle(
                        brush  = Brush.radialGradient(
                            listOf(petal.copy(alpha = (1f - dayK) * 0.22f), Color.Transparent),
                            center = Offset(cx, flY), radius = br * 3.2f),
                        radius = br * 3.2f, center = Offset(cx, flY),
                    )
                    // Six petals sit 60° apart, turned by the pad tilt; their vertical spread
                    // (0.25) is smaller than the horizontal one (0.55) so the flower reads as
                    // flat.
                    for (i in 0 until 6) {
                        val ang = (i * 60f + lp[3]) * PI.toFloat() / 180f
                        drawOval(color = petal.copy(alpha = 0.9f),
                            topLeft = Offset(cx + cos(ang) * br * 0.55f - br * 0.42f, flY + sin(ang) * br * 0.25f - br * 0.55f),
                            size    = Size(br * 0.84f, br * 1.1f))
                    }
                    drawCircle(
                        color  = Color(0xFFF2C14E).copy(alpha = 0.95f),
                        radius = br * 0.26f, center = Offset(cx, flY - br * 0.1f),
                    )
                }
            }

            // — reeds & a cattail at the near water —
            val reedDay = lerp(REED_NIGHT, muted(REED_DAY, vivid), dayK)
            // A thin rim light blends the moon tint at night to the sun tint by day, each faded by
            // its strength.
            val sunGlow  = lerp(moonTint.copy(alpha = moonPower * 0.22f), sunTint.copy(alpha = sunVis * 0.3f), dayK)
            for (rd in REEDS) {
                val left = rd[0] < 0f
                // The sign of [0] picks the side, and [1] is the inset in dp from that edge.
                val bx   = if (left) rd[1].dp.toPx() else w - rd[1].dp.toPx()
                // Bases sit 6dp below the bottom edge, so stems start offscreen.
                val baseY = h + 6f.dp.toPx()
                val len  = rd[2].dp.toPx() * (zoom * 0.15f + 0.85f)
                val side = if (left) 1f else -1f
                // The lean points inward; with [3]=0.5 and len=100px the lean is 17.5px before
                // wind and sway.
                val bend = side * rd[3] * len * 0.35f + (wind * 6f + wave((rd[4] * 1500f).toLong() + 4600L, rd[4]) * 4f).dp.toPx() * motion
                val tip  = Offset(bx + bend, baseY - len)
                val ctrl = Offset(bend * 0.15f + bx, baseY - len * 0.55f)
                // the shared path is reused for each reed
                birdPath.reset()
                // [5] selects the shape: 1 is a filled blade, 2 a stem with a cattail head, and
                // any other value a bare stem.
                if (rd[5].toInt() == 1) {
                    // a leaf blade, filled
                    val w = 3.2f.dp.toPx()
                    birdPath.moveTo(bx - w, baseY)
                    // The blade tip overshoots the stem by a quarter of the bend and sits 6% of
                    // len lower.
                    birdPath.quadraticTo(ctrl.x - w * 0.6f, ctrl.y, tip.x + bend * 0.25f, tip.y + len * 0.06f)
                    birdPath.quadraticTo(ctrl.x + w * 0.6f, ctrl.y, bx + w, baseY)
                    birdPath.close()
                    drawPath(birdPath, reedDay)
                } else {
                    birdPath.moveTo(bx, baseY); birdPath.quadraticTo(ctrl.x, ctrl.y, tip.x, tip.y)
                    drawPath(birdPath, reedDay, style = Stroke(width = 1.8f.dp.toPx(), cap = StrokeCap.Round))
                    drawPath(birdPath, sunGlow, style = Stroke(width = 0.6f.dp.toPx(), cap = StrokeCap.Round))
                    if (rd[5].toInt() == 2) {
                        // cattail head: a dark rounded bar along the stem
                        val dx = tip.x - bx
                        // The head is centred 86% of the way along the straight line from base to
                        // tip.
                        val hx = bx + 0.86f * dx
                        val dy = tip.y - baseY
                        val hy = baseY + 0.86f * dy
                        // Adding 90° lines the rectangle's long vertical side up with the stem; a
                        // straight stem gives atan2(-len, 0) = -90, so there is no rotation.
                        val ang = atan2(dy, dx) * 180f / PI.toFloat() + 90f
                        rotate(ang, pivot = Offset(hx, hy)) {
                            val hw = 5f.dp.toPx()
                            val hh = 18f.dp.toPx() * (zoom * 0.2f + 0.8f)
                            drawRoundRect(
                                color = lerp(Color(0xFF0B0907), muted(Color(0xFF5A3A22), vivid), dayK),
                                topLeft = Offset(hx - hw / 2f, hy - hh / 2f),
                                size = Size(hw, hh),
                                cornerRadius = CornerRadius(hw / 2f, hw / 2f),
                            )
                        }
                    }
                }
            }
        }
    }

    /*
     * Draws a ghost figure and the fireflies around it into a Compose DrawScope, using values read
     * from the class fields as they stand, so those fields must hold the current frame's state before
     * either draw call. drawGhost works out blink, mood, tint and scale. It re-records the body into
     * the cached ghostLayer only when needed, then composites that layer every frame with rotation,
     * scale and a vertical drop, plus a fading ring. drawFireflies places particles around gx, gy from
     * offset pairs. Both draw nothing while artHome is set or drawnWorld is false.
     */
    private var er = 0f
    /**
     * Must be assigned before the first drawGhost call, since it is lateinit and read
     * unconditionally there.
     */
    lateinit var ghostLayer: GraphicsLayer
    private var gx = 0f
    private var gy = 0f
    /**
     * Starts at 1 so solidScale is neutral until a value is sampled.
     */
    private var sampledPrs = 1f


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

/**
 * Float pi keeps the angle math in Float without conversions.
 */
private const val PI_F = 3.14159265f
