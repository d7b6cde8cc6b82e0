/*
 * Endlessly rotates the tab through settings, servers and home until cancelled.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState

internal suspend fun cycleTabs(every: Long, tab: MutableState<Tab>) {
  val cycle: List<Tab> = listOf(Tab.SETTINGS, Tab.SERVERS, Tab.HOME)
  // Waits one full interval before the first switch.
  kotlinx.coroutines.delay(every)
  var i: Int = 0
  do {
    tab.value = cycle[i % cycle.size]
    i += 1
    kotlinx.coroutines.delay(every)
  } while (true)
}
