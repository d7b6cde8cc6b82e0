/*
 * Shows each event text as the toast for 3.2 seconds, then clears it.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(private val toast: MutableState<String?>) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    toast.value = value
    // Emit suspends here, so later events wait until this toast times out.
    delay(3200L)
    // Only clear if no newer toast replaced this one meanwhile.
    if (toast.value == value) toast.value = null
  }
}
