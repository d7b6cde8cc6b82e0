/*
 * Each emitted Unit is only a signal: its value is ignored, and the onboarded flag, read at
 * emission time, decides which UI state to set.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController

import kotlinx.coroutines.flow.FlowCollector

/** Open the cabinet: when onboarded, force it open on the Account tab; otherwise
 *  show it as an overlay instead. */
internal class CabinetCollector(
    private val controller: GhostlyController,
    private val cabinetForced: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val cabinetOverlay: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Neither branch clears the other flag, so state set by an earlier signal stays until
        // other code resets it.
        if (controller.onboarded.value) {
            cabinetForced.value = true
            tab.value = Tab.ACCOUNT
        } else cabinetOverlay.value = true
    }
}
