/*
 * Clears a shared armed flag after a fixed wait.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Disarms again after 4 seconds if it is still armed.
internal suspend fun advancedPageArmedReset(armed: MutableState<Boolean>) {
    // Returns at once, with no wait, when the flag starts false.
    if (armed.value) { delay(4_000); armed.value = false }
}
