/*
 * Mutable wake-animation fields for a single owner to update each frame; nothing here checks their
 * ranges.
 */
package app.ghostly.ui.components

/**
 * Wake animation state, mutated per frame by the clock that owns it. Plain fields rather
 * than Compose state.
 */
internal class WakeFilm {
  var active: Boolean = false
  var startMs: Long = 0
  var holdMs: Long = 0
  var dir: Int = 1
  var prog: Float = 0f
  var fade: Float = 0f
  var failed: Boolean = false
  var lastMs: Long = Long.MIN_VALUE
}
