/*
 * The small types and values that the night scene reads: its clocks, the sky's anchors, stars,
 * aurora curtains and rays, the camera, the sail-film and aurora caches, the weather and daylight
 * readings, and the ghost's rig.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

internal const val TAU = (PI * 2).toFloat()

/** Where a page's sky meets its horizon (root px), and how the camera turns and zooms there. */
internal data class SkyAnchor(val horizon: Float, val yaw: Float, val zoom: Float)

/** A star: x across the tiled field, height above the horizon as a sky fraction, radius in dp. */
internal class Star(val x: Float, val y: Float, val r: Float, val tw: Float, val speed: Int, val glint: Boolean)

/** An aurora curtain spanning x0..x1 in world units, hanging lift..lift+height above the horizon. */
internal class Curtain(
    val x0: Float, val x1: Float, val lift: Float, val height: Float, val amp: Float,
    val seed: Float, val alpha: Float, val rays: Boolean, val pick: (NightPalette) -> Brush,
) {
    /** The curtain's lower edge at x, about -1..1, moving with the two phases. */
    fun edge(x: Float, ph1: Float, ph2: Float): Float =
        sin(TAU * (x * 1.3f + ph1) + seed * 7f) * 0.6f + sin(TAU * (x * 3.1f - ph2) + seed * 3f) * 0.4f

    /** 0 outside x0..x1, rising smoothly to 1 over the first and last quarter of the span. */
    fun envelope(x: Float): Float {
        val q = (x1 - x0) * 0.25f
        return smooth((x - x0) / q) * smooth((x1 - x) / q)
    }
}

/** A ray hanging from a curtain at x: width in dp, length as a share of the curtain's height. */
internal class Ray(val curtain: Curtain, val x: Float, val width: Float, val tall: Float, val ph: Float) {
    val envelope: Float = curtain.envelope(x)
}

internal data class WeatherNow(val kind: Weather, val amount: Float)

/**
 * Sun and moon for one minute of the day: altitudes (-1..1) and paths (0..1), how much it is day,
 * how golden the light is, and whether the light is the morning's.
 */
internal data class DayLight(
    val sunAlt: Float, val sunPath: Float, val moonAlt: Float, val moonPath: Float,
    val day: Float, val golden: Float, val morning: Float,
)

/** Presentation overrides of the sky: a fixed wall clock, and clear weather. */
internal object ShowClock {
    var wallMs: Long? = null
    var clear = false
}

/** The camera's pose as last drawn, and the start of a flight between pages. */
internal class Camera {
    var drawnPage: Any? = null
    var ghost: Rect? = null
    var horizon = 0f
    var yaw = 0f
    var zoom = 1f
    var fromGhost: Rect? = null
    var fromHorizon = 0f
    var fromYaw = 0f
    var fromZoom = 1f
    var pending = false
    var chase = false
    var chaseMs = 0L
    var lastMs = 0L
    var look = Offset.Zero
    var heading = 1f
}

/** The previous frame's page kind (0 Home, 1 other) and the sail clip mode (0 rest, 1 in, 2 out, 3 gone). */
internal class SailFilm {
    var lastKind = 0
    var mode = 0
}

/** The aurora's recorded buffer: when and how it was recorded, and the columns of each curtain. */
internal class AuroraBuffer {
    class Span(val curtain: Curtain, val start: Int, val envelope: FloatArray)

    var ms = Long.MIN_VALUE
    var yaw = 0f
    var palette: NightPalette? = null
    var worldX = FloatArray(0)
    var spans: List<Span> = emptyList()
    val mesh = ColumnMesh()

    /** Maps each of [columns] buffer columns ([scale] px wide, from -0.4 of [width]) to world x. */
    fun prepareColumns(columns: Int, width: Float, scale: Float, yaw: Float) {
        if (worldX.size != columns) worldX = FloatArray(columns)
        for (i in 0 until columns) worldX[i] = (i * scale - width * 0.4f) / width + yaw
        spans = CURTAINS.mapNotNull { c ->
            val first = worldX.indexOfFirst { it > c.x0 }
            val last = worldX.indexOfLast { it < c.x1 }
            if (first < 0 || last < first) null
            else Span(c, first, FloatArray(last - first + 1) { c.envelope(worldX[first + it]) })
        }
    }

    /** One curtain's columns, drawn with the curtain's vertical gradient stretched over each. */
    class ColumnMesh {
        private val cols = ArrayList<FloatArray>()
        private val paint = Paint()
        fun clear() = cols.clear()
        fun column(x: Float, top: Float, height: Float, alpha: Float) { cols += floatArrayOf(x, top, height, alpha) }
        fun draw(canvas: Canvas, brush: Brush) {
            for ((x, top, height, alpha) in cols) {
                canvas.save()
                canvas.translate(x, top)
                canvas.scale(1f, height)
                brush.applyTo(Size(1f, 1f), paint, alpha)
                canvas.drawRect(0f, 0f, 1f, 1f, paint)
                canvas.restore()
            }
        }
    }
}

enum class GhostExpr { NONE, WINK, GIGGLE, LOVE, SURPRISED }

/** The ghost's live pose: hover and press, a squish on taps, arm waves and its expression. */
internal class GhostRig {
    var hover by mutableStateOf(false)
    var pressed by mutableStateOf(false)
    var expr by mutableStateOf(GhostExpr.NONE)
    val squish = Animatable(0f)
    val waveR = Animatable(0f)
    val waveL = Animatable(0f)

    /** A tap: the ghost squishes and shows a passing expression. */
    fun poke(scope: CoroutineScope, reduce: Boolean) {
        expr = listOf(GhostExpr.WINK, GhostExpr.GIGGLE, GhostExpr.SURPRISED)[(System.nanoTime() % 3).toInt()]
        scope.launch {
            if (!reduce) { squish.animateTo(1f, tween(90)); squish.animateTo(0f, tween(260)) }
            delay(900)
            expr = GhostExpr.NONE
        }
    }

    /** Waves for [ms]: both arms and a loving look when connected, one arm otherwise. */
    fun greet(scope: CoroutineScope, connected: Boolean, ms: Long) {
        scope.launch {
            if (connected) expr = GhostExpr.LOVE
            val arm = if (connected) waveL else null
            launch { arm?.animateTo(1f, tween(300)); delay(ms - 600); arm?.animateTo(0f, tween(300)) }
            waveR.animateTo(1f, tween(300))
            delay(ms - 600)
            waveR.animateTo(0f, tween(300))
            if (connected) expr = GhostExpr.NONE
        }
    }
}

/** Whether the scene is on screen; ambient work pauses while it is not. */
object AmbientMotion {
    val visible: MutableState<Boolean> = mutableStateOf(true)
}

/** The ambient time in ms that the scene animates by. */
val LocalAmbientTime = compositionLocalOf<State<Long>> { mutableLongStateOf(0L) }

/**
 * Ticks every frame. When [enabled], it stops while the scene is not visible (AmbientMotion);
 * otherwise it always runs.
 */
@Composable
fun rememberAmbientClock(enabled: Boolean): State<Long> {
    val time = remember { mutableLongStateOf(0L) }
    val visible by AmbientMotion.visible
    LaunchedEffect(enabled, visible) {
        if (enabled && !visible) return@LaunchedEffect
        val start = withFrameMillis { it } - time.longValue
        while (true) withFrameMillis { time.longValue = it - start }
    }
    return time
}

/** A 0..1 progress clock that runs once per [run]. */
class StepClock(initial: Float = 0f) {
    private val state = mutableFloatStateOf(initial)
    val value: Float get() = state.floatValue

    fun set(v: Float) { state.floatValue = v }

    suspend fun run(ms: Int) {
        val start = withFrameMillis { it }
        do {
            val t = withFrameMillis { ((it - start) / ms.toFloat()).coerceIn(0f, 1f) }
            state.floatValue = t
        } while (t < 1f)
    }
}
