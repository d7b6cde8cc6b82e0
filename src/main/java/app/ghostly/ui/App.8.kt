/*
 * Builds the page-to-page transition modifier, driven by the shared PageMove.progress state rather
 * than by the visibility transition's own values, plus a small canvas wrapper for the booth glyph.
 */
package app.ghostly.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.ghostly.ui.components.drawBoothGlyph
import app.ghostly.ui.theme.LocalReduceMotion

/**
 * Page-to-page travelling for a page taking part in [move].
 *
 * While the move's progress is below 1, one curve of [move]'s progress is sampled three ways:
 *  - depth: the page scales toward or away from its resting size; [PageMove.heading] decides whether
 *    the leaving page grows or shrinks and which size the arriving page starts from.
 *  - opacity: the leaving page fades out and the arriving page fades in.
 *  - out of focus: the page is blurred while it is away from its resting place.
 *
 * With reduce motion on it is a plain cross-dissolve. Once the move has settled, a leaving page is
 * hidden and an arriving page is left as it is.
 */
@Composable
fun Modifier.travel(scope: AnimatedVisibilityScope, move: PageMove, leaving: Boolean): Modifier {
    val reduceMotion = LocalReduceMotion.current
    val leftward = move.heading < 0
    // Adding a 1260 ms animation to the scope's transition keeps the enter/exit transition running
    // at least that long, so the page stays composed while the move plays.
    scope.transition.animateFloat(transitionSpec = { tween(1260) }, label = "hold") {
        if (it == EnterExitState.Visible) 0f else 1f
    }
    // derivedStateOf recomposes only when progress crosses 1, not on every frame; keying on move
    // gives each new move fresh state.
    val holding by remember(move) { derivedStateOf { move.progress.value < 1f } }

    // A settled leaving page stays composed but is drawn fully transparent.
    if (!holding) return if (leaving) graphicsLayer { alpha = 0f } else this

    // Progress is read inside the layer block, so each frame only redraws the layer instead of
    // recomposing.
    return graphicsLayer {
        val p = move.progress.value
        val toPx = 10.dp.toPx()
        // Eased fade progress, starting slightly after the move does.
        val at = smootherstep(((p - 0.06f) / 0.72f).coerceIn(0f, 1f))
        if (reduceMotion) {
            alpha = if (leaving) 1f - at else at
            return@graphicsLayer
        }
        val scale: Float
        // Blur radius in pixels.
        val lift: Float
        if (leaving) {
            // Moves away from its resting size, growing soft as it goes.
            val t = easeOutCubic((p / 0.75f).coerceIn(0f, 1f))
            // Interpolates from 1 to 0.94 for a leftward move or to 1.06 otherwise, reaching the
            // target at p = 0.75.
            scale = ((if (leftward) 0.94f else 1.06f) - 1f) * t + 1f
            lift = toPx * t
            // At p = 0.75, t = 1, so alpha is 0.78 times the remaining fade.
            alpha = ((1f - t * 0.22f) * (1f - at)).coerceIn(0f, 1f)
        } else {
            // Settles to its resting size, snapping into focus.
            val t = easeOutQuint(p)
            // The arriving page starts at the size opposite to where the leaving page heads.
            val from = if (leftward) 1.06f else 0.94f
            scale = from + (1f - from) * t
            // Blur clears by p = 0.84.
            lift = toPx * (1f - easeOutCubic(((p - 0.04f) / 0.8f).coerceIn(0f, 1f)))
            alpha = at
        }
        scaleX = scale
        scaleY = scale
        // Blurs under half a pixel get no render effect; Decal treats pixels outside the layer as
        // transparent.
        renderEffect = if (lift > 0.5f) BlurEffect(lift, lift, TileMode.Decal) else null
    }
}

@Composable
private fun BoothGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier) { drawBoothGlyph(color) }
}
