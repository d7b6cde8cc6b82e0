/*
 * Carries one set of values for display: VPN and orb state, traffic, a nullable server, profile
 * and ping, a pinging flag, a time value, and two snapshot lists whose contents stay mutable.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnState
import app.ghostly.ui.components.OrbState

class HomeModel(
    val state: VpnState,
    val orb: OrbState,
    val traffic: Traffic,
    val server: Server?,
    val profile: Profile?,
    val ping: Long?,
    val pinging: Boolean,
    val now: Long,
    val down: SnapshotStateList<Float>,
    val up: SnapshotStateList<Float>,
)
