/*
 * Draws water-surface effects and a centred sentry layer inside a Compose DrawScope. The private
 * fields hold shared scene state that every method reads: w and h bound the drawing area, hz is
 * the horizon row, zoom scales sizes, and motion scales sideways drift. shimmer and ring place
 * their marks below hz using depth ratios. drawSentryLayer combines the lighting levels into a
 * fade and then masks the result with a vertical gradient.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

private class SceneFrame {
    private var b = 0f
    private var ghostLit = 0f
    private var gs = 0f
    private var h = 0f
    private var hz = 0f
    private var sampledHov = 0f
    private var sampledShow = 0f
    private var w = 0f
    private var motion = 0f
    private var zoom = 0f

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
}
