/*
 * The server list: favourites first, then each subscription with the active one on top, then the
 * public reserves; a tap picks the server, the header's menu pings, opens the subscription and the
 * cabinet. Also the small pieces the other screens share: group labels, the chevron and the
 * predictive-back card.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.POOL_RESERVE
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import app.ghostly.ui.SITE_URL
import app.ghostly.ui.Tab
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.plate
import app.ghostly.ui.tabSky
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.screens.ServersScreenComposableSingletons as S

/**
 * Collects profiles, settings, state and pings, then builds a LazyColumn: optional header,
 * favourites, one group per profile without its reserve servers, the reserves, and a bottom gap.
 */
@Composable
fun ServersScreen(
    controller: GhostlyController,
    values: PaddingValues,
    onOpenFirstSheet: () -> Unit,
    onDismiss: () -> Unit = {},
    showHeader: Boolean = true,
) {
    val profiles by controller.profiles.collectAsState()
    val settings by controller.settings.collectAsState()
    val state by controller.state.collectAsState()
    // Kept as a State, not a delegated value, so each row reads pings itself.
    val pingsState = controller.pings.collectAsState()
    // Re-created with the new id whenever the selection in settings changes, and handed to the
    // rows as their source of the selected id.
    val selectedState = remember(settings.selectedServerId) { mutableStateOf(settings.selectedServerId) }
    val favoritesState = remember(settings.favorites) { mutableStateOf(settings.favorites) }
    // Ids of servers waiting for a ping result; the ping lambda fills it and the effect below
    // empties it.
    val pingingState = remember { mutableStateOf(emptySet<String>()) }
    // A new ping result ends the wait of every row.
    LaunchedEffect(pingsState.value) { pingingState.value = emptySet() }
    // Servers of all profiles, in profile order.
    val all = profiles.flatMap { it.servers }
    // Remembered per controller, so one lambda instance serves every row across recompositions.
    val pick = remember(controller) {
        { s: Server ->
            controller.haptic()
            // Taken before the settings write, so the check below sees the tunnel as it was when
            // the row was tapped.
            val was = controller.state.value
            controller.updateSettings { it.copy(selectedServerId = s.id) }
            // A live tunnel moves over to the picked server.
            if (was is VpnState.Connected && was.serverId != s.id) { controller.disconnect(); controller.connect() }
            onDismiss()
        }
    }
    // Replaces the waiting set with exactly the listed ids, then asks the controller to ping them.
    val ping = { list: List<Server> -> pingingState.value = list.map { it.id }.toSet(); controller.pingServers(list) }
    // The connected server's id while connected, otherwise the selected id.
    val active = (state as? VpnState.Connected)?.serverId ?: settings.selectedServerId
    // The comparator gets the id of the first profile that holds the active server, or null when
    // none does.
    val groups = profiles.sortedWith(ActiveFirstComparator(profiles.firstOrNull { p -> p.servers.any { it.id == active } }?.id))
    // Follows the order of all, not the order the favourites were added.
    val favorites = all.filter { it.id in favoritesState.value }
    // Reserve servers are filtered out of the profile groups at the loop below, so they are listed
    // only here and among the favourites.
    val reserves = all.filter { it.pool == POOL_RESERVE }
    // Only the top and bottom of values are used; the sides are a fixed 16 dp.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = values.calculateTopPadding(), bottom = values.calculateBottomPadding())) {
        if (showHeader) item {
            Row(Modifier.fillMaxWidth().tabSky(Tab.SERVERS).padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Tab.SERVERS.title, Modifier.weight(1f), color = Ghost.colors.textBright, style = MaterialTheme.typography.headlineMedium)
                Icon(Icons.Rounded.Add, tr("Добавить"), Modifier.clip(RoundedCornerShape(Radius.control)).clickable(onClick = onOpenFirstSheet).padding(8.dp))
                ServersMenu(controller, all, ping)
            }
        }
        if (favorites.isNotEmpty()) {
            item(content = S.favoritesHeader)
            // The "fav:" prefix keeps a favourite's key distinct from the bare id the same server
            // gets in its group, since LazyColumn keys must be unique.
            items(favorites.size, FavoriteItemKey({ "fav:" + (it as Server).id }, favorites), FavoriteItemContentType({ "server" }, favorites)) {
                FavoriteServerItem(favorites, controller, pick, pingsState, selectedState, pingingState, favoritesState).invoke(this, it)
            }
        }
        for (p in groups) {
            val list = p.servers.filter { it.pool != POOL_RESERVE }
            // A profile whose servers are all reserves gets no label and no rows.
            if (list.isEmpty()) continue
            item(key = "group:" + p.id) { GroupLabel(p.name, modifier = Modifier.animateItem()) }
            items(list.size, ServerItemKey({ (it as Server).id }, list), ServerItemContentType({ "server" }, list)) {
                ServerItem(list, controller, pick, pingsState, selectedState, pingingState).invoke(this, it)
            }
        }
        if (reserves.isNotEmpty()) {
            item(content = S.reservesHeader)
            items(reserves.size, ServerItemKey({ (it as Server).id }, reserves), ServerItemContentType({ "server" }, reserves)) {
                ServerItem(reserves, controller, pick, pingsState, selectedState, pingingState).invoke(this, it)
            }
        }
        item(content = S.bottomGap)
    }
}

/** The header's menu: the subscription, a ping of every server, the cabinet, support and the link. */
@Composable
private fun ServersMenu(controller: GhostlyController, all: List<Server>, ping: (List<Server>) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val nav = LocalSubscriptionNav.current
    val clipboard = LocalClipboardManager.current
    // Falls back to the first profile that has a url when ghostlyProfile returns null.
    val profile = controller.ghostlyProfile() ?: controller.profiles.value.firstOrNull { it.url != null }
    Box {
        Icon(Icons.Rounded.MoreVert, null, Modifier.clip(RoundedCornerShape(Radius.control)).clickable { open = true }.padding(8.dp))
        DropdownMenu(open, { open = false }) {
            // Shown only when some profile was found.
            if (profile != null) DropdownMenuItem(S.aboutSubscriptionText, { open = false; nav.open(profile.id) }, leadingIcon = S.aboutSubscriptionIcon)
            DropdownMenuItem(S.pingAllText, { open = false; ping(all) }, leadingIcon = S.pingAllIcon)
            DropdownMenuItem(S.cabinetText, { open = false; controller.openAccount(null) }, leadingIcon = S.cabinetIcon)
            DropdownMenuItem(S.supportText, { open = false; controller.platform.openUrl("$SITE_URL/support") }, leadingIcon = S.supportIcon)
            // The copy item needs the profile's url; with no profile or no url it is left out.
            val url = profile?.url
            if (url != null) DropdownMenuItem(S.copyLinkText, { open = false; clipboard.setText(AnnotatedString(url)) }, leadingIcon = S.copyLinkIcon)
        }
    }
}

/** One server: name, ping and the star; a long press offers a ping of it and its link. */
@Composable
fun ServerRow(
    server: Server,
    selected: Boolean,
    ping: Ping?,
    pinging: Boolean,
    enabled: Boolean,
    controller: GhostlyController,
    modifier: Modifier,
    star: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Ghost.colors
    var menu by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // The Box holds both the row and its long-press menu, so the menu opens anchored to the row.
    Box(modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // A selected row gets the accent border; a disabled row draws at half alpha, and neither
        // its click nor its long press fires.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile))
                .then(if (selected) Modifier.border(1.dp, c.accent, RoundedCornerShape(Radius.tile)) else Modifier)
                .plate(RoundedCornerShape(Radius.tile), selected)
                .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
                .combinedClickable(enabled = enabled, onLongClick = { menu = true }, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(server.name, Modifier.weight(1f), color = if (selected) c.textBright else c.ink, style = Ghost.type.body, maxLines = 1)
            // A pending ping shows "…" even over an older result; no result shows nothing; a
            // result without ms shows the no-answer text.
            Text(
                when { pinging -> "…"; ping == null -> ""; ping.ms == null -> tr("нет ответа"); else -> "${ping.ms} ms" },
                color = c.textMuted, style = Ghost.type.mono,
            )
            if (star) {
                // The star reads favourites from settings here rather than from a parameter.
                val fav = server.id in controller.settings.collectAsState().value.favorites
                Spacer(Modifier.width(8.dp))
                Icon(
                    if (fav) Icons.Rounded.Star else Icons.Rounded.StarBorder, tr("Избранное"),
                    Modifier.size(22.dp).clickable {
                        // Removes the id if it is a favourite, otherwise adds it.
                        controller.updateSettings { it.copy(favorites = if (fav) it.favorites - server.id else it.favorites + server.id) }
                    },
                    tint = if (fav) c.accent else c.ink3,
                )
            }
        }
        DropdownMenu(menu, { menu = false }) {
            // Goes straight to the controller, so this path does not mark the row as waiting and
            // no "…" appears.
            DropdownMenuItem(S.pingServerText, { menu = false; controller.pingServers(listOf(server)) }, leadingIcon = S.pingServerIcon)
            DropdownMenuItem(S.copyLinkText, { menu = false; clipboard.setText(AnnotatedString(server.link)) }, leadingIcon = S.copyServerLinkIcon)
        }
    }
}

@Composable
fun GroupLabel(text: String, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    Row(modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = Ghost.colors.textMuted)
        Text(text.uppercase(), color = Ghost.colors.textMuted, style = Ghost.type.label)
    }
}

@Composable
fun Chevron() {
    Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = Ghost.colors.ink3)
}

/** The edge of the page card while a predictive back gesture peeks at Home. */
@Composable
fun peekBrush(): Brush = Brush.verticalGradient(listOf(Ghost.colors.hairline, Color.Transparent))

/** Shrinks the page into a rounded card as the back gesture's [progress] goes from 0 to 1. */
fun Modifier.predictiveCard(progress: Float, brush: Brush): Modifier {
    // Progress of zero or below returns the modifier untouched, with no layer added.
    if (progress <= 0f) return this
    // The corner grows linearly to 32 dp; progress 0.5 gives 16 dp.
    val shape = RoundedCornerShape((32 * progress).dp)
    return graphicsLayer {
        // Scale goes from 1 to 0.9; progress 0.5 gives 0.95.
        val s = 1f - 0.1f * progress
        scaleX = s; scaleY = s
        // Clipping the layer to the same shape as the border keeps the content inside the rounded
        // edge.
        this.shape = shape
        clip = true
    }.border(1.dp, brush, shape)
}
