/*
 * Plays the home tab's wake or sleep animation and draws shading over it for each frame. The
 * single drawing method reads per-frame state from private fields: canvas size, clock, where the
 * home artboard sits, and the connection and idle flags. It advances the WakeFilm's progress, hold
 * time and fade, which then set how strong every layer is. The animation is drawn clipped above
 * the home band and repeated in reflected strips below it, then covered with dimming, shade, floor
 * and water gradients.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import app.ghostly.ui.Tab
import kotlin.math.min
import kotlin.math.roundToInt

internal class SceneFrame {
    private var artHome = false
    private var e = 0f
    private var h = 0f
    private var homeBandBottom = 0f
    private var homeDh = 0f
    private var homeDw = 0f
    private var homeFill = 0f
    private var homeOffX = 0f
    private var homeOffY = 0f
    private var now = 0L
    private var seqConnected = false
    private var w = 0f
    private var page: Any = Unit
    private val wake = WakeFilm()
    private var seqIdle = true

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
            // Progress covers its whole range in 1188 ms of playback, and the sign of dir sets its
            // direction, so a 16 ms frame moves it about 0.0135.
            wake.prog = (wake.prog + wake.dir * dt / 1188f)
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
}
