/*
 * Copies each back-gesture event's progress into the peek value, so the UI can follow the gesture.
 */
package app.ghostly.ui

import androidx.compose.ui.backhandler.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

internal class TabPeekCollector(private val tabPeek: MutableFloatState) : FlowCollector<BackEventCompat> {
  override suspend fun emit(value: BackEventCompat) {
    tabPeek.floatValue = value.progress
  }
}
