/*
 * Buys extra gigabytes for a subscription, stores the returned outcome and calls onClose only when
 * the purchase succeeded.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

internal suspend fun buyGbAndClose(
    controller: GhostlyController, sub: CabinetSub, onClose: () -> Unit,
    pool: MutableState<String>, gb: MutableIntState,
    outcome: MutableState<Outcome?>,
) {
    // Pool and gb are read when the call runs, so their current state values are sent.
    val out = controller.cabinet.buyGb(sub, pool.value, gb.intValue)
    outcome.value = out
    if (out.ok) onClose()
}
