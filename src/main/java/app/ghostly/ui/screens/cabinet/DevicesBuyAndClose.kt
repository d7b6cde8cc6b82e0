/*
 * Buys a device pack for a subscription, stores the outcome and closes only on success.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

internal suspend fun buyDevicesAndClose(
    controller: GhostlyController, sub: CabinetSub, onClose: () -> Unit,
    pack: MutableState<Pair<Int, Int>>, outcome: MutableState<Outcome?>,
) {
    // Only the first element of the pack pair is passed to buyDevices.
    val out = controller.cabinet.buyDevices(sub, pack.value.first)
    outcome.value = out
    if (out.ok) onClose()
}
