/*
 * Draws the near-shore foreground of a water scene: lily pads, some with blossoms, lie on the
 * water band below the horizon, then reeds, leaf blades and cattails rise from the bottom edge on
 * both sides. Every value it reads is a mutable field of the class: size, horizon, daylight blend,
 * colour strength, wind, yaw, zoom and motion. Colours blend from a night to a day palette by dayK
 * and are toned by vivid through muted. Positions sway by wave offsets scaled by motion, and one
 * Path field is reset and refilled for each reed.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Nothing in this class assigns these fields, so they must hold the current frame's values before
 * drawNearShore runs.
 */
private class SceneFrame {
    private var artHome = false
    private var cx = 0f
    private var dayK = 0f
    private var drawnWorld = false
    private var h = 0f
    private var hz = 0f
    private var moonPower = 0f
    private var sunVis = 0f
    private var vivid = 0f
    private var w = 0f
    private var wind = 0f
    private var yaw = 0f
    /**
     * Despite its name, this path is only used here as the scratch path for reeds.
     */
    private val birdPath = Path()
    private var motion = 0f
    private var zoom = 0f
    private var moonTint = Color.Unspecified
    private var sunTint = Color.Unspecified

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
}
