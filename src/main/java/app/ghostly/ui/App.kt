/*
 * Builds the app's root composable, which collects the controller's settings, onboarding flag, VPN
 * state and design tokens, picks one accent colour by a fixed precedence, and wraps the content in
 * GhostlyTheme. It also gives each tab its sky placement from a heading and a zoom, and decides
 * which tabs are shown. Every collected value is passed straight down, so any flow emission
 * recomposes the tree with fresh state.
 */
package app.ghostly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.ghostly.core.GhostlyController
import app.ghostly.core.model.ThemeAccent
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.L10n
import app.ghostly.ui.components.nightSky
import app.ghostly.ui.components.rememberAmbientClock
import app.ghostly.ui.components.ShadowLook
import app.ghostly.ui.theme.GhostlyTheme

private const val DEPTH_FAR = 0.94f
private const val DEPTH_NEAR = 1.06f
const val ONBOARDING = "onboarding"
const val PAGE_MS = 560
const val SITE_URL = "https://ghostly.example"

/** Heading of this tab's page: its position in the tab order. */
val Tab.yaw: Float
    get() = ordinal.toFloat()

/** How close the camera sits to this tab. */
val Tab.zoom: Float
    get() = when (this) {
        // The when is an expression over the enum, so a new Tab will not compile until it gets a
        // zoom here.
        Tab.HOME -> 1.0f
        Tab.SERVERS -> 0.90f
        Tab.ACCOUNT -> 0.93f
        Tab.SETTINGS -> 0.88f
    }

/** This tab's own night sky, placed by the tab's [yaw] and [zoom]. */
fun Modifier.tabSky(tab: Tab): Modifier =
    nightSky(tab, tab.yaw, tab.zoom)

/** Tabs to show: [Tab.ACCOUNT] is hidden when there are profiles but none of
 *  them is a Ghostly profile and there is no session, unless [forced]. */
fun visibleTabs(controller: GhostlyController, forced: Boolean): List<Tab> {
    // An empty profile list counts as personal, so a fresh install with no profiles still shows
    // Account.
    val personal = controller.profiles.value.isEmpty() ||
        controller.ghostlyProfile() != null || controller.cabinet.api.hasSession
    // Filtering keeps the entries' order but not their yaw: with Account hidden, Settings still
    // has yaw 3 from its ordinal.
    return Tab.entries.filter { it != Tab.ACCOUNT || personal || forced }
}

@Composable
fun GhostlyApp(controller: GhostlyController) {
    val settings by controller.settings.collectAsState()
    // Reloads the localized strings whenever the language changes.
    LaunchedEffect(settings.language) { L10n.load(settings.language) }
    val onboarded by controller.onboarded.collectAsState()
    val vpnState by controller.state.collectAsState()
    val tokens by controller.design.tokens.collectAsState()
    // Pushes the design's shadow tokens to ShadowLook on every composition.
    SideEffect {
        ShadowLook.setStrength(tokens.shadow)
        ShadowLook.setSpread(tokens.shadowSoft)
    }
    // The wallpaper's colour, read only while the wallpaper-accent toggle is
    // on; re-read only when the toggle flips.
    val wallpaperArgb = remember(settings.wallpaperAccent) {
        // Because the remember is keyed on the toggle, the platform is queried once per flip.
        // Turning it off yields null, so the accent chain falls through to the custom colour.
        if (settings.wallpaperAccent) controller.platform.wallpaperAccent()
        else null
    }
    // The picker's live preview; wins over every other accent source.
    val accentPreview by controller.accentPreview.collectAsState()
    // Accent precedence: preview, the system accent when Monet is enabled,
    // the wallpaper's colour, the custom colour, the personality's accent
    // under the Ghost preset, then the preset's own colour.
    val accent = accentPreview
        ?: (if (settings.monet) controller.platform.systemAccent() else null)
        ?: wallpaperArgb
        ?: settings.customAccent.takeIf { it != 0L }
        ?: tokens.accentArgb()?.takeIf { settings.accent == ThemeAccent.GHOST }
        ?: settings.accent.argb
    // Ambient clock, enabled everywhere but on desktop.
    val ambientClock = rememberAmbientClock(!controller.platform.isDesktop)
    // The third argument is true only for the Connected state; any other VPN state passes false.
    GhostlyTheme(
        accent,
        settings.reduceMotion,
        vpnState is VpnState.Connected,
    ) {
        GhostlyAppContent(controller, settings, onboarded, vpnState, tokens, ambientClock)
    }
}
