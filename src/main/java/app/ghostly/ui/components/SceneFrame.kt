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

/**
 * Almost every field is rewritten on each drawScene call, so a field only holds the current
 * frame's value once drawScene has reached the step that sets it.
 */
private class SceneFrame {

    /**
     * Keeps the last drawn pose and page, the start pose of a flight, the pending flag, the chase
     * flag and the timestamps used by the chase and look easing.
     */
    private val cam = Camera()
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
    private var page: Any = Unit
    private var design = DesignTokens()
    /**
     * Subtracted from calibration rects, horizons and the pointer to turn them into scene-local
     * px.
     */
    private var origin = Offset.Zero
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
    private var blood = 0f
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
    private var reduce = false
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
    private var stage: StageState? = null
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

        dl = DayLight(-0.55f, 0f, 0.72f, 0.45f, 0f, 0f, 0f)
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
        drawWater()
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
}
