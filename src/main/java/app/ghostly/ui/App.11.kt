/*
 * Draws a clickable source tile (an icon above a label in a rounded, bordered surface box) and
 * defines three private easing curves that take 0 to 0 and 1 to 1. The tile's press-scale effect
 * and its click handler share one interaction source, so pressing shrinks the tile to 95% with no
 * ripple.
 */
package app.ghostly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.pressScale
import app.ghostly.ui.theme.Ghost
import kotlin.math.pow

/**
 * The caller's modifier comes first, so any size or weight it sets applies before the scale, clip,
 * background and border added here.
 */
@Composable
private fun SourceTile(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    val c = Ghost.colors
    // Remembered so the same source survives recomposition, since pressScale reads the presses
    // that clickable reports into it.
    val src = remember { MutableInteractionSource() }
    // Padding is applied last, so the 18dp sits inside the clickable, bordered area.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .pressScale(src, 0.95f)
            .clip(RoundedCornerShape(Radius.tile))
            .background(c.surface2)
            .border(1.dp, c.hairline, RoundedCornerShape(Radius.tile))
            .hoverSound()
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(vertical = 18.dp),
    ) {
        Icon(icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(26.dp))
        Spacer(Modifier.height(8.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/** Quintic ease-out: 1 - (1 - t)^5. */
private fun easeOutQuint(t: Float) = 1f - (1f - t).pow(5)

/** Cubic ease-out: 1 - (1 - t)^3. */
private fun easeOutCubic(t: Float) = 1f - (1f - t).pow(3)

/** Perlin's smootherstep: 6t^5 - 15t^4 + 10t^3. */
private fun smootherstep(t: Float) = t * t * t * (t * (6f * t - 15f) + 10f)
