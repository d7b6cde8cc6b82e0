/*
 * Drives a draggable picker sheet and page transitions. Drags move a shared float offset within a
 * range, and on release the velocity or position picks a resting point that a spring animation
 * reaches. The sheet's alpha fades as the offset grows. Every new drag or animation first cancels
 * the job held in the shared state, so only one writer moves the offset at a time.
 */
package app.ghostly.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import app.ghostly.ui.components.StepClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

internal fun readOffset(state: MutableFloatState): Float = state.floatValue

internal fun readJob(state: MutableState<Job?>): Job? = state.value

internal fun animateTo(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    offset: MutableFloatState,
    target: Float,
    onEnd: () -> Unit = {},
) {
    // The old spring is cancelled before the new launch; a cancelled animation throws out of
    // animate, so onEnd runs only when the target is reached.
    readJob(job)?.cancel()
    setJob(job, scope.launch {
        animate(readOffset(offset), target, 0f, spring<Float>(stiffness = 500f)) { value, _ ->
            setOffset(offset, value)
        }
        onEnd()
    })
}

internal fun settle(
    lower: Float,
    upper: Float,
    onSettled: () -> Unit,
    offset: MutableFloatState,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    velocity: Float,
) {
    // Example with lower 200 and upper 600: a fling above 1400 from 150 rests at lower; otherwise
    // offset 400 passes 360 and goes to upper, 300 rests at lower, and 80 returns to 0.
    val target = when {
        velocity > 1400f -> if (readOffset(offset) < lower - 1f) lower else upper
        velocity < -1400f -> 0f
        readOffset(offset) > lower + (upper - lower) * 0.4f -> upper
        readOffset(offset) > lower / 2f -> lower
        else -> 0f
    }
    // Reaching upper hands off to onSettled and starts no animation.
    if (target == upper) {
        onSettled()
    } else {
        animateTo(scope, job, offset, target)
    }
}

internal fun GraphicsLayerScope.pickerSheetLayer(range: Float, offset: MutableFloatState) {
    compositingStrategy = CompositingStrategy.ModulateAlpha
    // Offset 0 gives full opacity and offset equal to range gives none.
    alpha = (1f - readOffset(offset) / range).coerceIn(0f, 1f)
}

internal fun MutableState<Job?>.pickerSheetDrag(
    maxOffset: Float,
    offset: MutableFloatState,
    delta: Float,
) {
    // A drag stops any running spring so the finger's position wins.
    readJob(this)?.cancel()
    setOffset(offset, (readOffset(offset) + delta).coerceIn(0f, maxOffset))
}

@Composable
fun <T : Enum<T>> rememberPageMove(to: T): PageMove {
    var previous by remember { mutableStateOf(to) }
    // Computed before SideEffect updates previous, so it compares against the old page; equal
    // ordinals count as forward.
    val direction = remember(to) { if (to.ordinal >= previous.ordinal) 1 else -1 }
    SideEffect { previous = to }

    // Restarts the clock from 0 once per new target, waiting one frame before running it.
    val clock = remember { StepClock(initial = 1f) }
    var fading by remember { mutableStateOf(to) }
    LaunchedEffect(to) {
        // On first composition fading already equals to, so the clock stays at its initial 1.
        if (fading == to) return@LaunchedEffect
        clock.set(0f)
        fading = to
        withFrameNanos { }
        clock.run(560)
    }
    // Reads 0 until the effect has set fading to the new target.
    val contentT = remember(clock, to) {
        derivedStateOf { if (fading == to) clock.value else 0f }
    }

    return remember(direction, contentT) { PageMove(direction, contentT) }
}

/**
 * Incoming content appears at once, while outgoing content stays at scale 1 for 1260 ms without
 * clipping.
 */
fun travelSpec(): ContentTransform =
    (EnterTransition.None togetherWith
        scaleOut(targetScale = 1f, animationSpec = tween(durationMillis = 1260)))
        .using(SizeTransform(clip = false))
