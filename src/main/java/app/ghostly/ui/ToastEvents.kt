/*
 * Routes every controller event into the toast state, one toast at a time.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController

internal suspend fun collectToastEvents(controller: GhostlyController, toast: MutableState<String?>) {
  controller.events.collect(ToastCollector(toast))
}
