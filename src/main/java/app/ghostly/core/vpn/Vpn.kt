/*
 * The tunnel the controller drives (AndroidVpn, DesktopVpn), and the small types it reports:
 * traffic counters, the kill switch, haptic kinds and a split-tunnel app.
 */
package app.ghostly.core.vpn

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Server
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface Vpn {
    val state: StateFlow<VpnState>
    val traffic: StateFlow<Traffic>
    val killSwitch: KillSwitch

    /** Opens the tunnel to [server]; the outcome arrives on [state]. */
    fun start(server: Server, settings: AppSettings)
    fun stop()
}

/** Bytes carried since the tunnel opened. */
data class Traffic(val down: Long = 0, val up: Long = 0)

/** While engaged, traffic that would leave outside the tunnel is blocked. */
class KillSwitch {
    private val _engaged = MutableStateFlow(false)
    val engaged: StateFlow<Boolean> = _engaged

    fun engage() { _engaged.value = true }
    fun release() { _engaged.value = false }
}

enum class Haptic { TAP, SUCCESS, FAILURE }

/** An app that split tunnelling can route past the VPN; desktop: a program's path. */
data class AppEntry(val packageName: String, val label: String = packageName)
