/*
 * Shows a modal bottom sheet over a darkening scrim and moves it with a single vertical pixel
 * offset, where 0 is fully raised and the sheet height is fully hidden. A LaunchedEffect keyed on
 * visible animates that offset in or out. The drag handle and a nested-scroll connection on the
 * sheet both write the same offset and decide on release whether to dismiss or where to settle. A
 * shared settle job lets any new drag or visibility change cancel a running animation, and the
 * sheet stays composed until the slide-out finishes.
 */
package app.ghostly.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/*
 * Bottom sheet drawn over a dimming scrim. The sheet is translated vertically:
 * it slides up to a resting position when [visible] turns true, can be dragged
 * (by its handle or through its scrolling content) up to its full height or
 * down to dismiss, and slides out before it leaves composition.
 */
@Composable
fun PickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Kept separate from visible so the sheet can stay composed while it slides out after visible
    // turns false.
    var sheetOpen by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val maxHeightPx = constraints.maxHeight.toFloat()
        val height = maxHeightPx * 0.92f
        // With a 1000 px container, height is 920 and collapsed is 920 - 580 = 340, so at rest the
        // sheet is translated 340 px down.
        val collapsed = height - maxHeightPx * 0.58f          // resting offset; 58% of the container stays visible
        // Starts at height, fully below the bottom edge, so the first open slides up from
        // off-screen; it is remembered without keys, so a later size change does not reset it.
        val offsetPx = remember { mutableFloatStateOf(height) }
        val scope = rememberCoroutineScope()
        // Holds whichever settle animation is running; each drag path cancels it first so an
        // animation and a finger never write offsetPx at the same time.
        var settleJob by remember { mutableStateOf<Job?>(null) }

        LaunchedEffect(visible) {
            // A new visibility value replaces any animation still running from the previous one.
            settleJob?.cancel()
            if (visible) {
                sheetOpen = true
                settleJob = scope.launch {
                    animate(offsetPx.floatValue, collapsed, animationSpec = tween(380)) { value, _ ->
                        offsetPx.floatValue = value
                    }
                }
            } else {
                settleJob = scope.launch {
                    animate(offsetPx.floatValue, height, animationSpec = tween(180)) { value, _ ->
                        offsetPx.floatValue = value
                    }
                    // Reached only if the slide-out finishes; if visible turns true again first,
                    // the job is cancelled and the sheet stays composed.
                    sheetOpen = false
                }
            }
        }
        // Nothing, not even the scrim, is drawn while the sheet is closed.
        if (!sheetOpen) return@BoxWithConstraints

        // Rebuilt when the size-derived bounds change, so the callbacks never compare against
        // stale collapsed or height values.
        val nestedScroll = remember(collapsed, height) {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // swipe up -> raise the sheet to full height before the content scrolls
                    val cur = offsetPx.floatValue
                    // The returned offset is what the sheet took: at cur 340 with available.y
                    // -400, next is 0, -340 is consumed and the content scrolls the remaining -60.
                    if (available.y < 0f && cur > 0f) {
                        settleJob?.cancel()
                        val next = (cur + available.y).coerceAtLeast(0f)
                        offsetPx.floatValue = next
                        return Offset(0f, next - cur)
                    }
                    return Offset.Zero
                }

                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                    // content at top, keep dragging down -> lower the sheet
                    val cur = offsetPx.floatValue
                    // onPostScroll sees only what the content left over, so the sheet lowers only
                    // once the content can scroll no further up.
                    if (available.y > 0f && cur < height) {
                        settleJob?.cancel()
                        val next = (cur + available.y).coerceAtMost(height)
                        offsetPx.floatValue = next
                        return Offset(0f, next - cur)
                    }
                    return Offset.Zero
                }

                override suspend fun onPreFling(available: Velocity): Velocity {
                    val cur = offsetPx.floatValue
                    // At full height the fling is left entirely to the content.
                    if (cur <= 0f) return Velocity.Zero
                    // Dismisses past the midpoint between the resting and hidden positions (630 px
                    // in the 920/340 example) or on a downward fling faster than 300 at or below
                    // rest.
                    if (cur > collapsed + (height - collapsed) / 2f || (available.y > 300f && cur >= collapsed)) {
                        // The slide-out itself runs only when the caller turns visible false and
                        // the LaunchedEffect reacts.
                        onDismiss()
                    } else {
                        val target = when {
                            available.y < -300f -> 0f
                            available.y > 300f -> collapsed
                            // Without a fast fling, the sheet snaps to whichever stop is nearer:
                            // at cur 100 with collapsed 340, 100 < 170 picks full height.
                            cur < collapsed / 2f -> 0f
                            else -> collapsed
                        }
                        settleJob = scope.launch {
                            animate(cur, target, animationSpec = tween(180)) { value, _ ->
                                offsetPx.floatValue = value
                            }
                        }
                    }
                    // Consuming all velocity keeps the content from also flinging while the sheet
                    // settles.
                    return available
                }
            }
        }

        // Full-screen dismiss layer; the scrim alpha is 1 at offset 0, about 0.63 at the 340/920
        // rest and 0 when hidden.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // scrim fades as the sheet slides down
                    alpha = (1f - offsetPx.floatValue / height).coerceIn(0f, 1f)
                }
                .background(Color.Black.copy(alpha = 0.55f)).hoverSound()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        // The sheet keeps a fixed height and only its translation changes, so layout is not redone
        // while dragging.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 620.dp)
                .fillMaxWidth()
                .height(with(LocalDensity.current) { height.toDp() })
                .graphicsLayer {
                    // slide the sheet by its current offset
                    translationY = offsetPx.floatValue
                }
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Ghost.colors.surface1).hoverSound()
                // opaque so taps inside the sheet do not fall through to the dismiss layer
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { },
                )
                .nestedScroll(nestedScroll),
        ) {
            // drag handle
            val handleHeight = 28.dp
            // delta is positive when dragging down; the clamp keeps the offset between fully
            // raised and fully hidden.
            val dragState = rememberDraggableState { delta ->
                settleJob?.cancel()
                offsetPx.floatValue = (offsetPx.floatValue + delta).coerceIn(0f, height)
            }
            // The handle and title form the drag region; its release rule matches onPreFling so
            // both gestures settle the same way.
            Column(
                Modifier.fillMaxWidth().draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = { velocityY ->
                        val cur = offsetPx.floatValue
                        if (cur > collapsed + (height - collapsed) / 2f || (velocityY > 300f && cur >= collapsed)) {
                            onDismiss()
                        } else {
                            val target = when {
                                velocityY < -300f -> 0f
                                velocityY > 300f -> collapsed
                                cur < collapsed / 2f -> 0f
                                else -> collapsed
                            }
                            // Stored so a following drag or visibility change can cancel this
                            // snap.
                            settleJob = scope.launch {
                                animate(cur, target, animationSpec = tween(180)) { value, _ ->
                                    offsetPx.floatValue = value
                                }
                            }
                        }
                    },
                ),
            ) {
                Box(
                    Modifier.fillMaxWidth().height(handleHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(width = 36.dp, height = 4.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.28f)),
                    )
                }
                Text(
                    title,
                    modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // Scrolls of this content reach the nested-scroll connection above, which lets them
            // move the sheet before and after the content scrolls.
            content()
        }
    }
}
