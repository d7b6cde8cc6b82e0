/*
 * An animated clip (animated WebP, or any still that Skia decodes) played by the ambient clock:
 * start(now) rewinds it, draw paints the frame due at now. A clip that won't decode, or has ended
 * and doesn't loop, shows its fallback still when it has one.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

class AnimFile(bytes: ByteArray, private val loop: Boolean, private val fallback: ImageBitmap?) {
    private val codec = runCatching { Codec.makeFromData(Data.makeFromBytes(bytes)) }.getOrNull()
    private val durations = codec?.framesInfo?.map { it.duration.coerceAtLeast(16).toLong() }
        ?.takeIf { it.isNotEmpty() } ?: listOf(1000L)
    private val total = durations.sum()
    private val frames = arrayOfNulls<ImageBitmap>(durations.size)
    private val paint = Paint()
    private var startMs = 0L

    fun start(now: Long) { startMs = now }

    fun isPlaying(now: Long): Boolean = loop || now - startMs < total

    private fun frameAt(now: Long): ImageBitmap? {
        val c = codec ?: return fallback
        if (!isPlaying(now) && fallback != null) return fallback
        var t = (now - startMs).coerceAtLeast(0L).let { if (loop) it % total else it.coerceAtMost(total - 1) }
        var i = 0
        while (i < durations.size - 1 && t >= durations[i]) { t -= durations[i]; i++ }
        return frames[i] ?: runCatching {
            val bmp = Bitmap().apply { allocPixels(c.imageInfo) }
            c.readPixels(bmp, i)
            bmp.asComposeImageBitmap()
        }.getOrNull().also { frames[i] = it }
    }

    fun draw(canvas: Canvas, rect: Rect, alpha: Float, now: Long) {
        val img = frameAt(now) ?: return
        paint.alpha = alpha.coerceIn(0f, 1f)
        canvas.drawImageRect(
            img, IntOffset.Zero, IntSize(img.width, img.height),
            IntOffset(rect.left.toInt(), rect.top.toInt()), IntSize(rect.width.toInt().coerceAtLeast(1), rect.height.toInt().coerceAtLeast(1)),
            paint,
        )
    }
}
