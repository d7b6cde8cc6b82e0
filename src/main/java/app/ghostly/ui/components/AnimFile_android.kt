package app.ghostly.ui.components

import androidx.compose.ui.graphics.ImageBitmap

// Empty bytes mean there is no clip to play.
fun animFileOf(bytes: ByteArray, loop: Boolean, fallback: ImageBitmap?): AnimFile? =
    if (bytes.isEmpty()) null else AnimFile(bytes, loop, fallback)
