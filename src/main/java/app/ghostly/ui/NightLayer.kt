/*
 * What the root lays over the night scene (the stage, the server picker, the toast and the notice),
 * and the desktop shell that wide windows get instead of the phone's tab bar.
 */
package app.ghostly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.BlockExposure
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.i18n.tr
import app.ghostly.ui.components.NightState
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Wordmark
import app.ghostly.ui.screens.HomeScreen
import app.ghostly.ui.screens.ServersScreen
import app.ghostly.ui.screens.SettingsScreen
import app.ghostly.ui.screens.cabinet.CabinetScreen
import app.ghostly.ui.stage.StageState
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.CoroutineScope

/** A server and the profile it came from. */
class ServerProfile(val server: Server, val profile: Profile)

/** The layer over the scene: the root's states handed to [NightScene]'s overlays. */
@Composable
internal fun contentLayer(
    stage: StageState?,
    controller: GhostlyController,
    list: List<Profile>,
    menuState: MutableState<String?>,
    themeState: State<String>,
    settingsState: State<AppSettings>,
    scope: CoroutineScope,
    searchState: MutableState<Boolean>,
    queryState: MutableState<String>,
    night: NightState,
    dialogState: MutableState<Profile?>,
    progressState: MutableFloatState,
    selectedState: MutableState<String?>,
    sheetState: MutableState<Boolean>,
    bannerState: MutableState<BlockExposure?>,
    scope2: BoxScope,
) {
    /**
     * Pairs every server with its profile, in profile order and then server order within each
     * profile.
     */
    val items = list.flatMap { p -> p.servers.map { ServerProfile(it, p) } }
    /**
     * Remembered so NightScene keeps one state object across recompositions. The next line
     * overwrites it on every pass, so it tracks the current settings.
     */
    val favourites = remember { mutableStateOf(settingsState.value.favorites) }
    favourites.value = settingsState.value.favorites
    val pings = controller.pings.collectAsState()
    /**
     * The selection as a non-null string, for NightScene and nightSceneBody. selectedState gets
     * the nullable id on the following lines.
     */
    val selection = remember { mutableStateOf("") }
    selection.value = settingsState.value.selectedServerId.orEmpty()
    selectedState.value = settingsState.value.selectedServerId
    /**
     * Reads both pings and selection inside derivedStateOf, so it updates when either changes. It
     * is null when the pings map has no entry for the selected id or that entry has no ms.
     */
    val currentPing = remember { derivedStateOf { pings.value[selection.value]?.ms?.toInt() } }
    /**
     * Starts null; nightSceneBody fills it from the selection.
     */
    val activeServer = remember { mutableStateOf<ServerProfile?>(null) }
    // The notice (why the account was opened) shows while there is no block banner to show.
    val noticeVisible = remember { derivedStateOf { bannerState.value == null } }
    /**
     * Taken from the platform only on the first composition; after that the remembered state keeps
     * whatever is written to it.
     */
    val noticeAtEnd = remember { mutableStateOf(controller.platform.isDesktop) }
    // Our blocked profile, as the banner tells it.
    bannerState.value = list.firstOrNull { p -> p.block != null && p.url?.let(GhostlyDomains::isOurs) == true }
        ?.let { BlockExposure(it.name, it.block!!) }
    /**
     * Runs after bannerState is set on the line above, so noticeVisible reads this pass's banner.
     * For example, a blocked profile whose url GhostlyDomains.isOurs accepts yields a
     * BlockExposure, and the notice is then hidden.
     */
    scope2.NightScene(
        stage, controller, items, favourites, noticeVisible, currentPing, scope, activeServer, selection, night,
        queryState, progressState, sheetState, noticeAtEnd, menuState,
    )
}

/** The scene's own body: keeps the active server in step with the selection (Home pings it). */
@Composable
internal fun nightSceneBody(
    controller: GhostlyController,
    items: List<ServerProfile>,
    favourites: MutableState<Set<String>>,
    noticeVisible: State<Boolean>,
    currentPing: State<Int?>,
    tunScope: CoroutineScope,
    pad: PaddingValues,
    activeServer: MutableState<ServerProfile?>,
    selection: MutableState<String>,
    nightState: NightState,
    query: MutableState<String>,
    fade: MutableFloatState,
    picker: MutableState<Boolean>,
    noticeAtEnd: MutableState<Boolean>,
    scope: BoxWithConstraintsScope,
) {
    // Recomputed on every composition of the body. It is the first item whose server id matches
    // the selection, or null when no item matches. With duplicate ids, the earliest profile wins.
    activeServer.value = items.firstOrNull { it.server.id == selection.value }
}

/** The picker's list: picking a server selects it and closes the picker. */
@Composable
internal fun pickerContent(controller: GhostlyController, pad: PaddingValues, picker: MutableState<Boolean>, selection: MutableState<String>, scope: ColumnScope) {
    // Adds 24 dp to the bottom inset it is given. Both the first-sheet and dismiss callbacks close
    // the picker through setPickerOpen.
    ServersScreen(
        controller, PaddingValues(bottom = pad.calculateBottomPadding() + 24.dp),
        onOpenFirstSheet = { setPickerOpen(picker, false) },
        onDismiss = { setPickerOpen(picker, false) },
        showHeader = false,
    )
}

/** Wide windows: the tabs in a side column beside the current page. */
@Composable
internal fun DesktopShell(controller: GhostlyController, tabs: List<Tab>, tab: Tab, goTab: (Tab) -> Unit, onAdd: () -> Unit) {
    val c = Ghost.colors
    // Every page in the shell gets the same 28 dp top and bottom padding.
    val values = PaddingValues(top = 28.dp, bottom = 28.dp)
    Row(Modifier.fillMaxSize()) {
        // A fixed 240 dp side column holding the wordmark, one row per tab, and the Add button.
        Column(Modifier.width(240.dp).fillMaxHeight().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Wordmark(controller.platform.appVersion, MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(18.dp))
            // The current tab gets an accent-tinted background and brighter text; a tap on any row
            // hands that tab to goTab.
            for (t in tabs) Text(
                t.title,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (t == tab) c.accent.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable { goTab(t) }.padding(horizontal = 14.dp, vertical = 11.dp),
                color = if (t == tab) c.textBright else c.ink2, style = Ghost.type.body,
            )
            // The weighted spacer takes the column's spare height, which pins the Add button to
            // the bottom.
            Spacer(Modifier.weight(1f))
            SoftButton(tr("Добавить"), onAdd, Modifier.fillMaxWidth(), leading = Icons.Rounded.Add)
        }
        // The page takes the remaining width. The inner box caps it at 760 dp, centred at the top,
        // so wide windows don't stretch the content.
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
            Box(Modifier.widthIn(max = 760.dp).fillMaxSize()) {
                // A `when` on an enum subject must be exhaustive, so a new Tab entry needs its own
                // branch here.
                when (tab) {
                    // Home's callback switches the shell to the Servers tab.
                    Tab.HOME -> HomeScreen(controller, { goTab(Tab.SERVERS) }, values)
                    Tab.SERVERS -> ServersScreen(controller, values, onAdd)
                    Tab.ACCOUNT -> CabinetScreen(controller, values, true)
                    Tab.SETTINGS -> SettingsScreen(controller, values)
                }
            }
        }
    }
}
