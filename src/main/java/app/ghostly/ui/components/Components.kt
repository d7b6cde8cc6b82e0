/*
 * The app's small building blocks: buttons, icons, notes, the notice plate, the wordmark, corner
 * radii, and the shadow, plate, press and fade modifiers.
 */
package app.ghostly.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.NIGHT
import app.ghostly.ui.theme.Motion

/**
 * Corner radii shared by the components. ButtonBody and Note use control.
 */
object Radius {
    val control = 12.dp
    val tile = 18.dp
    val card = 24.dp
}

/** The design's shadow strength and spread, pushed in by the app root. */
object ShadowLook {
    /**
     * Snapshot states: softShadow reads them inside composed, so changing them through the setters
     * recomposes every soft shadow. Both start at 1.
     */
    internal val strength = mutableFloatStateOf(1f)
    internal val spread = mutableFloatStateOf(1f)
    fun setStrength(v: Float) { strength.floatValue = v }
    fun setSpread(v: Float) { spread.floatValue = v }
}

/** A soft shadow under [shape], [k] times the design's strength. */
fun Modifier.softShadow(shape: Shape, k: Float): Modifier = composed {
    // The elevation is 14 dp × k × strength × spread, with a floor of 0. With the defaults and k =
    // 1 it is 14 dp; with k = 0.5 it is 7 dp; a negative product gives no shadow.
    val e = (14f * k * ShadowLook.strength.floatValue * ShadowLook.spread.floatValue).coerceAtLeast(0f)
    // clip = false leaves the content unclipped, so a later clip in the chain decides the outline.
    shadow(e.dp, shape, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
}

/** A raised surface: clipped to [shape], filled, with a hairline edge when [border]. */
fun Modifier.plate(shape: Shape, border: Boolean): Modifier = composed {
    val c = Ghost.colors
    // Clips before filling, so content and background share the shape. The 1 dp hairline border is
    // drawn on top only when border is true.
    clip(shape).background(c.surface2, shape).let { if (border) it.border(1.dp, c.hairline, shape) else it }
}

/** Shrinks to [pressedScale] while [interaction] is pressed. */
fun Modifier.pressScale(interaction: InteractionSource, pressedScale: Float = 0.96f): Modifier = composed {
    // Animates between 1 and pressedScale as the press starts and ends. The scale lives in a
    // graphics layer, so the layout size never changes.
    val pressed by interaction.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) pressedScale else 1f, Motion.bouncy())
    graphicsLayer { scaleX = s; scaleY = s }
}

/** Fades in over [inMs] and out over [outMs] with the enclosing AnimatedVisibility. */
@OptIn(ExperimentalAnimationApi::class)
fun Modifier.pageFade(scope: AnimatedVisibilityScope, inMs: Int, outMs: Int): Modifier =
    with(scope) { animateEnterExit(enter = fadeIn(tween(inMs)), exit = fadeOut(tween(outMs))) }

/**
 * Wraps the Material icon with the theme's ink2 as the default tint. Files in this package that
 * call Icon get this version.
 */
@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Ghost.colors.ink2) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

@Composable
private fun ButtonBody(
    text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, icon: ImageVector?,
    background: Color, content: Color, iconTint: Color,
) {
    // One remembered interaction source feeds both pressScale and clickable, so the scale follows
    // the real presses. With indication null, the scale is the only press feedback.
    val src = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(Radius.control)
    // Modifier order matters here: scale and the 0.5 alpha for a disabled button apply to
    // everything after them. The clip bounds the background and the click area, and the padding
    // sits inside the clickable, so the whole padded body takes taps.
    Row(
        modifier.pressScale(src).graphicsLayer { alpha = if (enabled) 1f else 0.5f }.clip(shape).background(background, shape)
            .hoverSound().clickable(src, null, enabled = enabled, onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 20 dp icon and a 10 dp gap come before the label only when an icon is given.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), iconTint)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = content, style = Ghost.type.body)
    }
}

/** The main action: filled with the accent. [leading] is another name for [icon]. */
@Composable
fun AccentButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
    icon: ImageVector? = null, leading: ImageVector? = null,
) {
    val c = Ghost.colors
    // When both icon and leading are given, icon wins. The label and icon are drawn in NIGHT on
    // the accent fill.
    ButtonBody(text, onClick, modifier, enabled, icon ?: leading, c.accent, NIGHT, NIGHT)
}

/** A quiet action on a surface; [tint] colours its icon. */
@Composable
fun SoftButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
    icon: ImageVector? = null, leading: ImageVector? = null, tint: Color = Ghost.colors.ink2,
) {
    val c = Ghost.colors
    // Drawn on surface3 with bright text. Only the icon takes tint.
    ButtonBody(text, onClick, modifier, enabled, icon ?: leading, c.surface3, c.textBright, tint)
}

enum class Tone { ACCENT, GOOD, WARN }

/** A short remark on a tinted plate. */
@Composable
fun Note(text: String, tone: Tone, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    val c = Ghost.colors
    // WARN uses a fixed colour of its own rather than one from Ghost.colors.
    val tint = when (tone) { Tone.ACCENT -> c.accent; Tone.GOOD -> c.green; Tone.WARN -> Color(0xFFE8A33A) }
    val shape = RoundedCornerShape(Radius.control)
    // The plate is the tone's colour at 14% alpha, while the text stays textBright for every tone.
    Row(modifier.clip(shape).background(tint.copy(alpha = 0.14f), shape).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) { Icon(icon, null, Modifier.size(20.dp), tint); Spacer(Modifier.width(10.dp)) }
        Text(text, color = c.textBright, style = Ghost.type.body)
    }
}

/** The account notice: why the account needs a look; a tap opens the account. */
@Composable
fun NoticeOverlay(controller: GhostlyController, modifier: Modifier = Modifier) {
    // When reasonText returns null, the composable returns before drawing, so no plate appears.
    val text = Cabinet.reasonText(controller.accountReason, false) ?: return
    val shape = RoundedCornerShape(22.dp)
    // The shadow comes before plate's clip, so it falls outside the rounded shape.
    Row(modifier.softShadow(shape, 1f).plate(shape, true).hoverSound()
        .clickable { controller.openAccount(controller.accountReason) }.padding(horizontal = 18.dp, vertical = 13.dp)) {
        Text(text, color = Ghost.colors.textBright, style = Ghost.type.body)
    }
}

/** The app's name, with its [version] under it. */
@Composable
fun Wordmark(version: String, style: TextStyle, textAlign: TextAlign = TextAlign.Start) {
    // Centres the two lines only for TextAlign.Center; every other alignment starts them at the
    // left.
    Column(horizontalAlignment = if (textAlign == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start) {
        // The app name is a fixed string, not passed through tr, so it doesn't change with the
        // language.
        Text("Страж", color = Ghost.colors.textBright, style = style, textAlign = textAlign)
        Text(version, color = Ghost.colors.textMuted, style = Ghost.type.label, textAlign = textAlign)
    }
}
