/*
 * Reads the settings and controller state once, at call time, and only connects if all three
 * checks pass at that moment; otherwise it returns without doing anything.
 */
package app.ghostly.ui

import androidx.compose.runtime.State

import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.VpnState

/** Auto-connect: when the setting is on, open the tunnel to the selected server,
 *  but only while still off (Idle) and only if a server is selected. */
internal suspend fun autoConnect(controller: GhostlyController, settings: State<AppSettings>) {
    // Because of short-circuit order, selectedServer() is queried only when the setting is on and
    // the state is Idle.
    if (settings.value.autoConnect && controller.state.value == VpnState.Idle && controller.selectedServer() != null) {
        controller.connect()
    }
}
