/*
 * Drives the controller from each VPN state the flow emits. Connected resets the failure counters,
 * lifts the kill switch, starts the guard and pings the connected server. Failed stops the guard
 * and, if the user still wants a connection, engages the kill switch and reports the failure.
 */
package app.ghostly.core

import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.VpnState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class VpnStateCollector(
    private val controller: GhostlyController,
    private val scope: CoroutineScope
) : FlowCollector<VpnState> {

    override suspend fun emit(value: VpnState) {
        when (value) {
            is VpnState.Connected -> {
                // Success feedback is given only when the user asked for the connection.
                if (controller.userWantsConnection) {
                    controller.haptic(Haptic.SUCCESS, false)
                }
                // Both counters go back to zero, so later failures are counted from the start
                // again.
                controller.failoverAttempts = 0
                controller.retryAttempts = 0
                controller.releaseKillSwitch()
                controller.startGuard()
                controller.server(value.serverId)
                    ?.let { server -> controller.pingServers(listOf(server)) }

                val current = controller._settings.value
                if (current.autoUpdateSubs) {
                    // The refresh runs in a separate coroutine on the IO dispatcher after a
                    // three-second pause, so emit returns without waiting for it.
                    scope.launch(Dispatchers.IO) {
                        delay(3_000)
                        controller.refreshAll()
                    }
                }
            }
            is VpnState.Failed -> {
                controller.stopGuard()
                if (controller.userWantsConnection) {
                    controller.engageKillSwitch()
                    controller.onConnectionFailed(value)
                }
            }
            else -> controller.stopGuard()
        }
    }
}
