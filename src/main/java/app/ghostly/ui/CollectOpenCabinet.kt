/*
 * Connects the controller's open-cabinet flow to one collector built from the caller's state
 * holders, so every emission writes to those same holders.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController

/** Handles every open-cabinet request; never returns. */
internal suspend fun collectOpenCabinet(
    controller: GhostlyController,
    cabinetForced: MutableState<Boolean>,
    tab: MutableState<Tab>,
    cabinetOverlay: MutableState<Boolean>,
) {
    controller.openCabinet.collect(CabinetCollector(controller, cabinetForced, tab, cabinetOverlay))
}
