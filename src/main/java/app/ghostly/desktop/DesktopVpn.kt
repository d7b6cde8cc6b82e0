/*
 * The desktop VPN: runs the xray core on the server's config behind a LocalProxy on free loopback
 * ports, reports the core's outcome as the VPN state and its byte counters as traffic.
 */
package app.ghostly.desktop

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.KillSwitch
import app.ghostly.core.vpn.LoopbackAuthenticator
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.Vpn
import app.ghostly.core.vpn.VpnState
import app.ghostly.core.xray.LocalProxy
import app.ghostly.core.xray.xrayConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.ServerSocket
import java.util.UUID
import xray.Xray

object DesktopVpn : Vpn {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    override val state: StateFlow<VpnState> = _state.asStateFlow()
    private val _traffic = MutableStateFlow(Traffic())
    override val traffic: StateFlow<Traffic> = _traffic.asStateFlow()
    override val killSwitch = KillSwitch()
    /**
     * The running core. It is set only inside the launched job after Xray.start succeeds, and
     * close() clears it.
     */
    private var core: Xray.Instance? = null
    private var run: Job? = null

    @Synchronized
    override fun start(server: Server, settings: AppSettings) {
        // Cancels any earlier job and closes its core before the new one starts. With
        // @Synchronized, a start and a stop can't interleave here.
        close()
        _state.value = VpnState.Connecting
        run = scope.launch {
            // Both ports come from freePort, and the password is a fresh UUID on every start.
            val proxy = LocalProxy(freePort(), freePort(), user = "ghostly", pass = UUID.randomUUID().toString())
            val started = runCatching { Xray.start(xrayConfig(server, proxy)) }
            val instance = started.getOrElse {
                // An IOException counts as retryable, and any other throwable as not. The message
                // falls back to the exception's class name.
                _state.value = VpnState.Failed(it.message ?: it.javaClass.simpleName, it is IOException)
                return@launch
            }
            core = instance
            // LoopbackAuthenticator gets this proxy only once the core is running; close() sets it
            // back to null.
            LoopbackAuthenticator.proxy = proxy
            // Zeroes the counters before Connected, so a new session never shows the last one's
            // bytes.
            _traffic.value = Traffic()
            _state.value = VpnState.Connected(server.id)
            // Polls the core's counters once a second until close() cancels the job.
            while (isActive) {
                _traffic.value = Traffic(instance.down.get(), instance.up.get())
                delay(1_000)
            }
        }
    }

    @Synchronized
    override fun stop() {
        // Idle is already stopped. Any other state, Failed included, goes through Disconnecting to
        // Idle.
        if (_state.value == VpnState.Idle) return
        _state.value = VpnState.Disconnecting
        close()
        _state.value = VpnState.Idle
    }

    private fun close() {
        run?.cancel()
        core?.close()
        core = null
        LoopbackAuthenticator.proxy = null
    }

    /**
     * Binds port 0 so the OS picks a free port, then `use` closes the socket. This leaves the port
     * unbound for the core to take.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }
}
