/*
 * The tunnel's state as the VPN reports it.
 */
package app.ghostly.core.vpn

sealed interface VpnState {
    data object Idle : VpnState
    data object Connecting : VpnState
    data class Connected(val serverId: String, val since: Long = System.currentTimeMillis()) : VpnState
    data object Disconnecting : VpnState
    /**
     * [retryable]: the same server may work on a new try (a timeout, not a bad key). Not a data
     * class: each failure is a value of its own, so a retry that fails the same way still reaches
     * the state's collectors (a StateFlow drops a value equal to the last one).
     */
    class Failed(val message: String, val retryable: Boolean) : VpnState
}
