/*
 * Only data: plain mutable fields with no snapshot state, so writing them never triggers
 * recomposition.
 */
package app.ghostly.ui.components

// Fade bookkeeping for a background switch: the value rendered last, the value
// the current fade started from, and when that fade started.
internal class BgFade {
    var last: Any? = null
    var from: Any? = null
    var startMs: Long = 0L
}
