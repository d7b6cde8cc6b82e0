/*
 * Two seconds after the exit flag is armed, clears it; does nothing if unarmed.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun disarmExitAfterDelay(exitArmed: MutableState<Boolean>) {
  if (exitArmed.value) {
    delay(2000L)
    exitArmed.value = false
  }
}
