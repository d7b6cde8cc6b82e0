/*
 * Home: the ghost's orb that connects and disconnects over the night scene, the state in words,
 * the picked server with its ping (a tap opens the list) and the traffic with its recent curve.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import app.ghostly.ui.Tab
import app.ghostly.ui.components.OrbState
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.nightGhost
import app.ghostly.ui.components.plate
import app.ghostly.ui.tabSky
import app.ghostly.ui.theme.Ghost

/** The orb's look for a VPN state. */
fun orbState(state: VpnState): OrbState = when (state) {
    // Disconnecting shares the idle look, so the ghost's tap handler below calls connect, not
    // disconnect, for a tunnel that is still closing.
    VpnState.Idle, VpnState.Disconnecting -> OrbState.IDLE
    VpnState.Connecting -> OrbState.CONNECTING
    is VpnState.Connected -> OrbState.CONNECTED
    is VpnState.Failed -> OrbState.ERROR
}

/**
 * Collects the controller's flows, folds them into one HomeModel per composition, and lays out the
 * sky gap, the ghost switch, the state line, the server card and, while connected, the traffic
 * line and its curve.
 */
@Composable
fun HomeScreen(controller: GhostlyController, onOpenServers: () -> Unit, values: PaddingValues) {
    val state by controller.state.collectAsState()
    val traffic by controller.traffic.collectAsState()
    val pings by controller.pings.collectAsState()
    // Read so that a newly picked server shows at once.
    controller.settings.collectAsState().value
    val profiles by controller.profiles.collectAsState()
    // Read straight from the controller on every composition; the settings read above is what
    // makes a change of pick recompose this.
    val server = controller.selectedServer()
    // These two lists outlive recompositions and hold up to HISTORY samples each; record fills
    // them.
    val down = remember { mutableStateListOf<Float>() }
    val up = remember { mutableStateListOf<Float>() }
    // Keyed on the traffic value, so each new distinct value adds one sample to both directions.
    LaunchedEffect(traffic) { record(down, traffic.down.toFloat()); record(up, traffic.up.toFloat()) }
    // Pings the picked server on first show and whenever its id changes; with no server nothing is
    // sent.
    LaunchedEffect(server?.id) { server?.let { controller.pingServers(listOf(it)) } }
    // The profile is the first one that lists the server's id. The pinging flag holds while a
    // server is picked and pings has no entry for it yet. now is read here, so the connected
    // minutes move only when the screen recomposes.
    val m = HomeModel(
        state, orbState(state), traffic, server, profiles.firstOrNull { p -> p.servers.any { it.id == server?.id } },
        pings[server?.id]?.ms, server != null && server.id !in pings, System.currentTimeMillis(), down, up,
    )
    val c = Ghost.colors
    Column(
        Modifier.fillMaxSize().padding(values).padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.fillMaxWidth().height(140.dp).tabSky(Tab.HOME))
        // The ghost is the switch: a tap connects, or disconnects a live or pending tunnel.
        Box(Modifier.size(180.dp).nightGhost(Tab.HOME, tr("Подключить")) {
            controller.haptic()
            // IDLE and ERROR connect; CONNECTING and CONNECTED disconnect, so a tap also cancels a
            // tunnel that is still coming up.
            if (m.orb == OrbState.IDLE || m.orb == OrbState.ERROR) controller.connect() else controller.disconnect()
        })
        Text(stateText(m), color = c.textBright, style = MaterialTheme.typography.headlineSmall)
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile)).plate(RoundedCornerShape(Radius.tile), true)
                .clickable(onClick = onOpenServers).padding(16.dp),
        ) {
            Text(m.server?.name ?: tr("Выберите сервер"), color = c.ink, style = Ghost.type.body)
            // Joins only the parts that exist: profile "Main" with 42 ms gives "Main · 42 ms",
            // while a ping is pending it gives "Main · …", and with neither part the line is
            // empty.
            Text(
                listOfNotNull(m.profile?.name, if (m.pinging) "…" else m.ping?.let { "$it ms" }).joinToString(" · "),
                color = c.textMuted, style = Ghost.type.mono,
            )
        }
        if (m.state is VpnState.Connected) {
            Text("↓ ${bytes(m.traffic.down)}   ↑ ${bytes(m.traffic.up)}", color = c.ink2, style = Ghost.type.mono)
            Canvas(Modifier.fillMaxWidth().height(40.dp)) {
                for ((list, color) in listOf(m.down to c.accent, m.up to Color.White.copy(alpha = 0.5f))) {
                    // Each curve is scaled to its own largest sample, kept at least 1 so the
                    // division below never divides by zero.
                    val top = (list.maxOrNull() ?: 0f).coerceAtLeast(1f)
                    // x spacing is fixed by HISTORY, not by the list's size: with 10 samples the
                    // line ends at 9/29 of the width. A sample equal to top sits on the upper edge
                    // and 0 on the lower.
                    for (i in 1 until list.size) drawLine(
                        color,
                        Offset(size.width * (i - 1) / (HISTORY - 1), size.height * (1f - list[i - 1] / top)),
                        Offset(size.width * i / (HISTORY - 1), size.height * (1f - list[i] / top)),
                        2f,
                    )
                }
            }
        }
    }
}

/**
 * For Connected, the minutes are (now - since) / 60 000, rounded down: 150 000 ms gives 2 and adds
 * the minutes suffix, while under a minute the suffix is empty.
 */
private fun stateText(m: HomeModel): String = when (val s = m.state) {
    VpnState.Idle -> tr("Не подключено")
    VpnState.Connecting -> tr("Подключаюсь…")
    is VpnState.Connected -> tr("Подключено {0}", ((m.now - s.since) / 60_000).let { if (it > 0) tr("· {0} мин", it) else "" })
    VpnState.Disconnecting -> tr("Отключаюсь…")
    is VpnState.Failed -> s.message
}

/**
 * Thresholds are 2^30 and 2^20. Below 1 MiB the KB count is truncated, so 1500 bytes shows "1 KB";
 * 1 572 864 shows "1.5 MB", with the default locale's decimal mark.
 */
private fun bytes(n: Long): String = when {
    n >= 1 shl 30 -> "%.1f GB".format(n / 1073741824.0)
    n >= 1 shl 20 -> "%.1f MB".format(n / 1048576.0)
    else -> "${n / 1024} KB"
}

/** Keeps the last [HISTORY] totals of one direction for the curve. */
private fun record(list: SnapshotStateList<Float>, total: Float) {
    // Appends, then drops the oldest once the list passes HISTORY, so the 31st sample pushes out
    // the first.
    list.add(total)
    if (list.size > HISTORY) list.removeAt(0)
}

/**
 * Both the cap on stored samples and the denominator of the curve's x spacing.
 */
private const val HISTORY = 30
