package app.ghostly.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

/**
 * Static silhouette paths for the mascot.
 */
class SentryShape(
  val booth: Path,
  val platform: Path,
  val sentry: Path,
  val lantern: Rect,
)
