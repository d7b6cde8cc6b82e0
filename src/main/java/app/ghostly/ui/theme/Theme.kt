/*
 * The app's look: colours built around one accent, text styles, motion curves, and the locals
 * that hand the design tokens and the reduce-motion setting down the tree.
 */
package app.ghostly.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.ghostly.core.design.DesignTokens

/**
 * Read through Ghost.colors. Only accent, green and lit vary; the other fields are fixed in
 * colorsFor.
 */
@Immutable
data class GhostColors(
    val accent: Color,
    val green: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val ink4: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val hairline: Color,
    val textBright: Color,
    val textMuted: Color,
    /** 1 while connected, 0 otherwise: how far accents warm toward the lit look. */
    val lit: Float,
)

@Immutable
data class GhostType(val body: TextStyle, val label: TextStyle, val mono: TextStyle, val section: TextStyle)

/**
 * When connected, green is the fixed green and lit is 1. Otherwise green is lerped 60% of the way
 * from the accent toward that green, and lit is 0.
 */
private fun colorsFor(accent: Color, connected: Boolean) = GhostColors(
    accent = accent,
    green = if (connected) Color(0xFF5BD49A) else lerp(accent, Color(0xFF5BD49A), 0.6f),
    ink = Color(0xFFE9ECF2),
    ink2 = Color(0xFFC9CEDA),
    ink3 = Color(0xFF8A90A0),
    ink4 = Color(0xFF5C6272),
    surface1 = Color(0xFF15171D),
    surface2 = Color(0xFF1D2028),
    surface3 = Color(0xFF262A34),
    hairline = Color(0x33FFFFFF),
    textBright = Color(0xFFF2F4F8),
    textMuted = Color(0xFFA7ADBB),
    lit = if (connected) 1f else 0f,
)

private val ghostType = GhostType(
    body = TextStyle(fontSize = 15.sp),
    label = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp),
    mono = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
    section = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
)

/**
 * The fallback outside GhostlyTheme: the default accent, not connected. Being static, a new value
 * recomposes the whole subtree rather than tracking readers; it changes only when accent or
 * connection does.
 */
private val LocalGhostColors = staticCompositionLocalOf { colorsFor(Color(0xFF8E7CFF), false) }

/** The design tokens that the controller hands the theme. */
val LocalDesign = compositionLocalOf { DesignTokens() }
/**
 * False outside GhostlyTheme, which provides the real setting.
 */
val LocalReduceMotion = compositionLocalOf { false }

object Ghost {
    /**
     * A read-only composable getter, so it can only be read during composition, and it reflects
     * the nearest GhostlyTheme.
     */
    val colors: GhostColors @Composable @ReadOnlyComposable get() = LocalGhostColors.current
    /**
     * A plain constant, not a composition local, so the text styles are the same everywhere and
     * readable outside composition.
     */
    val type: GhostType get() = ghostType
}

object Motion {
    val ease = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)
    val easeInOut = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)
    /**
     * A tween of ms milliseconds, 250 by default, on the ease curve.
     */
    fun <T> quick(ms: Int = 250): FiniteAnimationSpec<T> = tween(ms, easing = ease)
    /**
     * A spring with no fixed duration, settling with a medium bounce at medium-low stiffness.
     */
    fun <T> bouncy(): FiniteAnimationSpec<T> = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMediumLow)
}

/** The darkest ground: behind everything, and the text on the accent. */
val NIGHT = Color(0xFF0B0C10)

/**
 * accent is an ARGB value held in a Long, as Color(Long) reads it, with alpha in bits 24 to 31.
 */
@Composable
fun GhostlyTheme(accent: Long, reduceMotion: Boolean, connected: Boolean, content: @Composable () -> Unit) {
    // Rebuilt only when accent or connected change, so toggling reduceMotion does not create a new
    // palette.
    val colors = remember(accent, connected) { colorsFor(Color(accent), connected) }
    // Material components get the accent as primary, NIGHT as background and surface1 as surface,
    // so stock widgets match the palette.
    MaterialTheme(darkColorScheme(primary = colors.accent, background = NIGHT, surface = colors.surface1)) {
        CompositionLocalProvider(
            LocalGhostColors provides colors,
            LocalReduceMotion provides reduceMotion,
            // Text that names no colour reads in ink on the dark ground.
            LocalContentColor provides colors.ink,
            content = content,
        )
    }
}
