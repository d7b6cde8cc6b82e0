/*
 * Feeds back-gesture progress into the peek value; when the flow completes normally, resets the
 * peek and returns to the home tab.
 */
package app.ghostly.ui

import androidx.compose.ui.backhandler.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

internal suspend fun collectTabPeek(flow: Flow<BackEventCompat>, tabPeek: MutableFloatState, tab: MutableState<Tab>) {
  try {
    flow.collect(TabPeekCollector(tabPeek))
  } catch (e: CancellationException) {
    tabPeek.floatValue = 0.0f
    throw e
  }
  try {
    tabPeek.floatValue = 0.0f
    tab.value = Tab.HOME
  } catch (e: CancellationException) {
    tabPeek.floatValue = 0.0f
    throw e
  }
}
