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
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.ghostly.core.model.AppSettings
import app.ghostly.core.design.DesignTokens
import app.ghostly.core.model.Profile
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.ui.components.NightScene
import app.ghostly.ui.components.NightState
import app.ghostly.ui.components.OrbState
import app.ghostly.ui.stage.StageState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.ghostly.i18n.tr
import app.ghostly.ui.components.NoticeOverlay
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.pageFade
import app.ghostly.ui.components.plate
import app.ghostly.ui.components.softShadow
import app.ghostly.ui.stage.StageOverlay
import app.ghostly.ui.theme.Ghost
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import app.ghostly.ui.components.LocalAmbientTime
import app.ghostly.ui.components.LocalAnchorsActive
import app.ghostly.ui.screens.HomeScreen
import app.ghostly.ui.screens.peekBrush
import app.ghostly.ui.screens.predictiveCard
import app.ghostly.ui.screens.cabinet.CabinetScreen
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import app.ghostly.ui.components.Radius
import app.ghostly.ui.screens.SubscriptionNav
import app.ghostly.ui.screens.SubscriptionPage
import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.GraphicsLayerScope
import app.ghostly.ui.components.StepClock
import kotlin.ranges.coerceIn
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import app.ghostly.ui.components.drawBoothGlyph
import app.ghostly.ui.theme.LocalReduceMotion
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.ui.text.style.TextAlign
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Wordmark
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.pressScale
import kotlin.math.pow
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.backhandler.PredictiveBackHandler
import app.ghostly.ui.screens.LocalSubscriptionNav

private const val DEPTH_FAR = 0.94f
private const val DEPTH_NEAR = 1.06f
const val ONBOARDING = "onboarding"
const val PAGE_MS = 560
/** The site; -Dghostly.site points it (and the account API) elsewhere. */
val SITE_URL: String get() = System.getProperty("ghostly.site") ?: "https://ghostly.example"

/** Sheets rise in on this curve. */
private val sheetEnter = tween<androidx.compose.ui.unit.IntOffset>(260, easing = LinearOutSlowInEasing)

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

/*
 * Routes tab changes and builds the main night scene. goTab cancels any pending switch held in
 * jobState before acting, so only the latest request can change the tab. A move to Home can be
 * delayed so the sail-out animation plays first. bodyContent works out the current block, fades in
 * a blood veil, replays the reveal sound, and disposes the controller when the scene leaves
 * composition. It then hands the shared state holders on to contentLayer inside NightScene.
 */
internal fun currentTab(state: MutableState<Tab>): Tab = state.value

private fun currentJob(state: MutableState<Job?>): Job? = state.value

private fun setJob(state: MutableState<Job?>, job: Job?) { state.value = job }

internal fun setTab(state: MutableState<Tab>, tab: Tab) { state.value = tab }

private fun sailOutEnabled(state: State<Boolean>): Boolean = state.value

internal fun currentSettings(state: State<AppSettings>): AppSettings = state.value

private fun profiles(state: State<List<Profile>>): List<Profile> = state.value

private fun bloodAlpha(state: State<Float>): Float = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun setMessage(state: MutableState<String?>, text: String?) { state.value = text }

private fun setLabel(state: MutableState<String>, text: String) { state.value = text }

private fun labelText(state: MutableState<String>): String = state.value

private fun isNoticeVisible(state: State<Boolean>): Boolean = state.value

private fun isNoticeAtEnd(state: MutableState<Boolean>): Boolean = state.value

internal fun isPickerOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setPickerOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/** Route a tab change: a move to Home plays the gravestone sail-out when enabled. */
private fun goTab(
    night: NightState,
    scope: CoroutineScope,
    jobState: MutableState<Job?>,
    tabState: MutableState<Tab>,
    sailOutState: State<Boolean>,
    settingsState: State<AppSettings>,
    tab: Tab,
) {
    // Cancelling first means a quick second tap beats an earlier delayed switch, which would
    // otherwise overwrite the newer tab once its delay ends.
    currentJob(jobState)?.cancel()
    setJob(jobState, null)
    // The sail-out plays only when moving onto Home from another tab, with sail-out enabled and
    // reduce-motion off. Every other case switches the tab at once.
    if (tab == Tab.HOME && currentTab(tabState) != Tab.HOME && sailOutEnabled(sailOutState) &&
        !currentSettings(settingsState).reduceMotion
    ) {
        night.pokeSailOut()
        // Switch only after the sail-out has had time to play.
        setJob(jobState, scope.launch {
            delay(720L)
            setTab(tabState, tab)
        })
        // Returning here stops the tab from switching immediately; the launched job switches it
        // later.
        return
    }
    setTab(tabState, tab)
}

@Composable
private fun bodyContent(
    controller: app.ghostly.core.GhostlyController,
    settingsState: androidx.compose.runtime.State<app.ghostly.core.model.AppSettings>,
    night: NightState,
    orb: OrbState,
    sceneKey: Any?,
    profilesState: androidx.compose.runtime.State<List<app.ghostly.core.model.Profile>>,
    stage: StageState,
    list: List<app.ghostly.core.model.Profile>,
    menuState: androidx.compose.runtime.MutableState<String?>,
    themeState: androidx.compose.runtime.State<String>,
    scope: CoroutineScope,
    searchState: androidx.compose.runtime.MutableState<Boolean>,
    queryState: androidx.compose.runtime.MutableState<String>,
    dialogState: androidx.compose.runtime.MutableState<Profile?>,
    progressState: androidx.compose.runtime.MutableFloatState,
    selectedState: androidx.compose.runtime.MutableState<String?>,
    sheetState: androidx.compose.runtime.MutableState<Boolean>,
    bannerState: androidx.compose.runtime.MutableState<app.ghostly.core.model.BlockExposure?>,
    pages: @Composable BoxScope.() -> Unit,
) {
    // Effective child-safety block: a "ban" demo override, else the first block on one of our profiles.
    val demo = controller.platform.demo
    // A demo value of "ban" has no "ban:" prefix, so it becomes "revoked". A value of
    // "ban:expired" becomes "expired". Any other demo value, or none, falls through to the
    // profiles.
    val ban = demo?.takeIf { it == "ban" || it.startsWith("ban:") }?.substringAfter("ban:", "revoked")
        ?: profiles(profilesState).firstOrNull { p ->
            val url = p.url
            // A profile counts only if it has a block and a non-null URL that GhostlyDomains
            // accepts.
            p.block != null && url != null && GhostlyDomains.isOurs(url)
        }?.block
    // The veil fades toward 1 over 2500 ms while a block is present and back to 0 when it clears.
    val blood = animateFloatAsState(
        if (ban != null) 1f else 0f, tween(2500), label = "blood",
    )
    // Replay the reveal sound when a block shows up or the sound settings change.
    val ambientSounds = currentSettings(settingsState).sounds
    val soundVolume = currentSettings(settingsState).soundVolume
    // Keying on ban != null means a different block reason alone does not restart the effect.
    LaunchedEffect(ban != null, ambientSounds, soundVolume) {
        playBanAmbient(ban, controller, settingsState)
    }
    // Controller cleanup when the scene leaves composition.
    DisposableEffect(Unit) { AmbientStopper(controller) }

    NightScene(
        night = night,
        orb = orb,
        page = sceneKey ?: Unit,
        blood = bloodAlpha(blood),
        danceMusic = currentSettings(settingsState).danceMusic,
        musicPlaying = { controller.platform.isMusicPlaying() },
    ) {
        pages()
        // scope2 passes NightScene's content receiver through to the layer.
        contentLayer(
            stage = stage, controller = controller, list = list, menuState = menuState,
            themeState = themeState, settingsState = settingsState, scope = scope,
            searchState = searchState, queryState = queryState, night = night,
            dialogState = dialogState, progressState = progressState,
            selectedState = selectedState, sheetState = sheetState,
            bannerState = bannerState, scope2 = this,
        )
    }
}

/*
 * Builds the night screen as layers in the parent box: the main scene body, an optional stage
 * overlay, a server picker sheet, a message banner that can be dismissed, and a notice overlay.
 * Box draws its children in order, so the banner and notice appear above the picker and the scene.
 * The caller owns all state. This code reads it, or writes it through small helpers, for example
 * to close the picker or to clear the message on tap.
 */
@Composable
internal fun BoxScope.NightScene(
    stage: StageState?,
    controller: GhostlyController,
    items: List<ServerProfile>,
    favourites: MutableState<Set<String>>,
    noticeVisible: State<Boolean>,
    currentPing: State<Int?>,
    tunScope: CoroutineScope,
    activeServer: MutableState<ServerProfile?>,
    selection: MutableState<String>,
    nightState: NightState,
    query: MutableState<String>,
    fade: MutableFloatState,
    picker: MutableState<Boolean>,
    noticeAtEnd: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The safe-drawing insets are read once and shared with the body, the picker content and both
    // top overlays, so each of them clears the system bars by the same amount.
    val pad = WindowInsets.safeDrawing.asPaddingValues()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The BoxWithConstraints scope is passed last so the body can size itself from the
        // available width and height.
        nightSceneBody(controller, items, favourites, noticeVisible, currentPing, tunScope, pad, activeServer, selection, nightState, query, fade, picker, noticeAtEnd, this)

    }
    // The stage overlay is drawn only when stage is non-null, above the scene body and below the
    // picker sheet.
    if (stage != null) StageOverlay(stage)
    val pickerIsOpen = isPickerOpen(picker)
    // The sheet's dismiss lambda closes the picker by writing false into picker, and its title
    // goes through tr.
    PickerSheet(pickerIsOpen,
        { setPickerOpen(picker, false) },
        tr("Выбор сервера")) {
        pickerContent(controller, pad, picker, selection, this)
    }
    // The banner shows while message holds text; null hides it.
    val sign = readMessage(message) != null
    AnimatedVisibility(
        visible = sign,
        modifier = Modifier.align(Alignment.TopCenter).padding(start = 16.dp, top = pad.calculateTopPadding() + 10.dp, end = 16.dp),
        enter = slideInVertically { -it }, exit = slideOutVertically { -it },
    ) {
        // Keeps the last shown text so the exit animation still has words to show.
        val shown = remember { mutableStateOf("") }
        // Only non-null messages are copied into shown, so clearing message leaves the last text
        // in place.
        readMessage(message)?.let { setLabel(shown, it) }
        // Width is capped at 520 dp. A tap anywhere on the plate sets message to null, which turns
        // sign false and starts the slide-out.
        Box(Modifier.widthIn(max = 520.dp).pageFade(this, 220, 160).softShadow(RoundedCornerShape(22.dp), 1f).plate(RoundedCornerShape(22.dp), true).hoverSound().clickable { setMessage(message, null) }.padding(horizontal = 18.dp, vertical = 13.dp), contentAlignment = Alignment.TopStart) {
            Text(labelText(shown), style = MaterialTheme.typography.bodyMedium.copy(color = Ghost.colors.ink))
        }
    }
    // When noticeAtEnd is true, the notice sits at the top end with 20 dp end padding; otherwise
    // it is centred with 12 dp on each side. In both cases it sits 10 dp below the top inset.
    if (isNoticeVisible(noticeVisible)) NoticeOverlay(controller, Modifier.align(if (isNoticeAtEnd(noticeAtEnd)) Alignment.TopEnd else Alignment.TopCenter).padding(start = 12.dp, top = pad.calculateTopPadding() + 10.dp, end = if (isNoticeAtEnd(noticeAtEnd)) 20.dp else 12.dp))

}

/*
 * Root composable that chooses one of four layouts from the onboarded flag, the cabinet flag and
 * the window width. Its state lives in remembered holders, and the holders themselves are passed
 * to goTab, tabContent and the onboarding callbacks so those can read or change tab, overlay and
 * onboarding state. On narrow windows, pages switch through AnimatedContent above a bottom TabBar.
 * Wide onboarded windows get DesktopShell instead.
 */
@Composable
fun GhostlyAppContent(
  controller: GhostlyController,
  settings: AppSettings,
  onboarded: Boolean,
  vpnState: VpnState,
  tokens: DesignTokens,
  ambientClock: State<Long>,
) {
  // These are kept as State holders rather than delegated values because goTab takes the holders
  // themselves.
  val onboardedState = controller.onboarded.collectAsState()
  val settingsState = controller.settings.collectAsState()
  val onboarded by onboardedState

  val tabState = remember { mutableStateOf(Tab.HOME) }
  val tab by tabState
  // Only this flag uses rememberSaveable, so it survives configuration changes. The other holders
  // here use plain remember.
  val cabinetOpenState = rememberSaveable { mutableStateOf(false) }
  var cabinetOpen by cabinetOpenState
  // The same Job slot is handed to every goTab call, along with night and scope.
  val goTabJob = remember { mutableStateOf<Job?>(null) }
  // While this is 0 the dimmed home backdrop is skipped. The same value also drives predictiveCard
  // on the page content.
  val predictiveProgressState = remember { mutableFloatStateOf(0f) }
  val predictiveProgress by predictiveProgressState
  val onboardingFinishedState = remember { mutableStateOf(false) }
  var onboardingFinished by onboardingFinishedState
  val overlayOpen = remember { mutableStateOf(false) }
  var wideLayout by remember { mutableStateOf(false) }
  val night = remember { NightState() }
  val scope = rememberCoroutineScope()
  val cabinetForced = remember { mutableStateOf(false) }
  val tabs = visibleTabs(controller, cabinetForced.value)
  val toast = remember { mutableStateOf<String?>(null) }
  val exitArmed = remember { mutableStateOf(false) }
  val openSubscription = remember { mutableStateOf<String?>(null) }
  val nav = remember { SubscriptionNav({ openSubscription.value = it }, { onboardingFinished = true }) }
  LaunchedEffect(Unit) { collectToastEvents(controller, toast) }
  LaunchedEffect(Unit) { collectOpenCabinet(controller, cabinetForced, tabState, cabinetOpenState) }
  LaunchedEffect(onboarded) { cabinetRedirect(onboardedState, cabinetOpenState, cabinetForced, tabState) }
  LaunchedEffect(exitArmed.value) { disarmExitAfterDelay(exitArmed) }
  LaunchedEffect(Unit) { autoConnect(controller, settingsState) }
  LaunchedEffect(Unit) { sailOutDemo(controller, night, tabState) }
  LaunchedEffect(Unit) { sleepNightOnDemo(controller, night) }
  LaunchedEffect(Unit) { wakeNightOnDemo(controller, night) }
  LaunchedEffect(Unit) { if (controller.platform.demo == "tabs") cycleTabs(TAB_CYCLE_MS, tabState) }
  // Back on a page other than Home peeks at Home and goes there; on Home the first back only arms
  // the exit, and a second one within its window reaches the host.
  PredictiveBackHandler(onboarded && tab != Tab.HOME) { collectTabPeek(it, predictiveProgressState, tabState) }
  BackHandler(onboarded && tab == Tab.HOME && !exitArmed.value) {
    exitArmed.value = true
    toast.value = tr("Нажмите «назад» ещё раз, чтобы выйти")
  }
  val profilesState = controller.profiles.collectAsState()
  CompositionLocalProvider(LocalAmbientTime provides ambientClock) {
  bodyContent(
    controller, settingsState, night, app.ghostly.ui.screens.orbState(vpnState), tab, profilesState, remember { StageState() },
    profilesState.value, toast, rememberUpdatedState(settings.accent.name), scope, remember { mutableStateOf(false) },
    remember { mutableStateOf("") }, remember { mutableStateOf<Profile?>(null) }, predictiveProgressState,
    remember { mutableStateOf<String?>(null) }, overlayOpen, remember { mutableStateOf<app.ghostly.core.model.BlockExposure?>(null) },
  ) {
  CompositionLocalProvider(LocalSubscriptionNav provides nav) {
  Scaffold(containerColor = Color.Transparent) { padding ->
    BoxWithConstraints(Modifier.fillMaxSize()) {
      // The width threshold is inclusive: at 900dp or more the layout is wide, and at 899dp it
      // falls to the phone branch.
      val wide = maxWidth >= 900.dp

      // Branch order matters here. An open cabinet wins over onboarding, but only before
      // onboarding; once onboarded is true, cabinetOpen no longer selects a layout.
      if (!onboarded && cabinetOpen) {
        // The handler exists only in this branch, so back closes the cabinet.
        BackHandler { cabinetOpen = false }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
          // Content is capped at 1040dp when wide and 620dp otherwise, and centred by the outer
          // TopCenter box.
          Box(Modifier.widthIn(max = if (wide) 1040.dp else 620.dp).fillMaxSize()) {
            CabinetScreen(
              controller,
              PaddingValues(
                top = padding.calculateTopPadding() + 8.dp,
                bottom = padding.calculateBottomPadding() + 24.dp,
              ),
              wide,
            ) { cabinetOpen = false }
          }
        }
      } else if (!onboarded) {
        // The first callback only marks onboarding finished; it does not change the onboarded
        // flow.
        Onboarding(
          controller,
          { onboardingFinished = true },
          { controller.openAccount("renew") },
        )
      } else if (wide) {
        // Wide windows get the desktop shell instead of the phone layout with a bottom tab bar.
        DesktopShell(
          controller,
          tabs,
          tab,
          { goTab(night, scope, goTabJob, tabState, onboardedState, settingsState, it) },
          { onboardingFinished = true },
        )
      } else {
        // The extra 96dp at the bottom keeps page content clear of the TabBar, which sits 14dp
        // above the bottom inset.
        val pagePadding = PaddingValues(
          top = padding.calculateTopPadding() + 8.dp,
          bottom = padding.calculateBottomPadding() + 96.dp,
        )

        // During a predictive back gesture the home screen shows, dimmed, behind the current page.
        if (predictiveProgress > 0f && tab != Tab.HOME) {
          Box(
            Modifier
              .fillMaxSize()
              .graphicsLayer {
                // ModulateAlpha applies the alpha to each draw call instead of rendering into an
                // offscreen buffer.
                compositingStrategy = CompositingStrategy.ModulateAlpha
                // This maps progress 0..1 onto alpha 0.8..1. For example, progress 0.5 gives 0.5 *
                // 0.2 + 0.8 = 0.9.
                alpha = predictiveProgress * 0.2f + 0.8f
              },
            contentAlignment = Alignment.TopCenter,
          ) {
            Box(Modifier.widthIn(max = 620.dp).fillMaxSize()) {
              // The backdrop gets an empty callback, so it cannot trigger that action.
              HomeScreen(controller, {}, pagePadding)
            }
          }
        }

        val move = rememberPageMove(tab)
        AnimatedContent(
          targetState = tab,
          modifier = Modifier.fillMaxSize().predictiveCard(predictiveProgress, peekBrush()),
          transitionSpec = { travelSpec() },
        ) { t ->
          CompositionLocalProvider(LocalAnchorsActive provides (t == tab)) {
            // During a transition only the page whose target equals the current tab sees
            // LocalAnchorsActive as true; the outgoing page sees false.
            tabContent(move, t, tabState, controller, pagePadding, overlayOpen, onboardingFinishedState)
          }
        }

        TabBar(
          tabs,
          tab,
          {
            // Only TabBar taps trigger haptic feedback; DesktopShell tab changes call goTab
            // without it.
            controller.haptic()
            goTab(night, scope, goTabJob, tabState, onboardedState, settingsState, it)
          },
          Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = padding.calculateBottomPadding() + 14.dp),
        )
      }

      // The add sheet and a subscription's page: cards on wide windows, sheets on narrow ones.
      val sub = openSubscription.value
      if (wide && (onboardingFinished || sub != null)) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(0.58f)), contentAlignment = Alignment.Center) {
          if (sub != null) SubscriptionCard(controller, sub, nav, openSubscription) else AddCard(controller, onboardingFinishedState)
        }
      }
      PickerSheet(!wide && onboardingFinished, { onboardingFinished = false }, tr("Добавить")) { AddSheetContent(controller, onboardingFinishedState) }
      PickerSheet(!wide && sub != null, { openSubscription.value = null }, tr("Подписка")) {
        if (sub != null) SubscriptionSheetContent(controller, sub, nav, openSubscription)
      }

      // wideLayout is written in a SideEffect, after a composition succeeds, rather than during
      // composition.
      SideEffect {
        wideLayout = wide
      }
    }
  }
  }
  }
  }
}

private const val TAB_CYCLE_MS = 4_000L

/*
 * Provides Compose pieces for showing the subscription page and the add sheet, a centered picker
 * overlay and a labelled text input. The card and sheet-content wrappers each pass the shared page
 * a remembered close callback that resets the caller's MutableState, so clearing
 * `openSubscription` or `showAdd` is what dismisses them. PickerSheet stacks a dimming scrim and a
 * rounded panel over its parent Box, and both animate in and out together from the single `open`
 * flag. Back presses, scrim taps and the Close label all route to the same `onClose`.
 * RequiredField emits a label, a gap and a single-line field with no container of its own, so the
 * caller's layout arranges them.
 */
// Subscription page shown as a bordered card in the wide layout.
@Composable
private fun SubscriptionCard(controller: GhostlyController, subscriptionId: String, nav: SubscriptionNav, openSubscription: MutableState<String?>) {
    // The card is capped at 520dp wide and 760dp tall. The same rounded shape is used for clip and
    // border, so the background and the outline share corners.
    Box(Modifier.widthIn(max = 520.dp).heightIn(max = 760.dp).clip(RoundedCornerShape(Radius.card)).background(Ghost.colors.surface1).border(1.dp, Ghost.colors.hairline, RoundedCornerShape(Radius.card)).padding(top = 24.dp)) {
        // Because `remember` has no keys, this lambda keeps writing to the first
        // `openSubscription` it saw, even if a different state object is passed later.
        SubscriptionPage(controller, subscriptionId, nav.add, remember { { openSubscription.value = null } })
    }
}

// Subscription page shown inside a modal bottom sheet.
@Composable
private fun ColumnScope.SubscriptionSheetContent(controller: GhostlyController, subscriptionId: String, nav: SubscriptionNav, openSubscription: MutableState<String?>) {
    // This closes the same way as the card version: setting the state to null dismisses the page.
    SubscriptionPage(controller, subscriptionId, nav.add, remember { { openSubscription.value = null } })
}

// Add sheet shown as a bordered card in the wide layout.
@Composable
private fun AddCard(controller: GhostlyController, showAdd: MutableState<Boolean>) {
    // Unlike the subscription card, this card has no height cap, so it grows with the add sheet's
    // content.
    Box(Modifier.widthIn(max = 520.dp).clip(RoundedCornerShape(Radius.card)).background(Ghost.colors.surface1).border(1.dp, Ghost.colors.hairline, RoundedCornerShape(Radius.card)).padding(top = 24.dp)) {
        // Setting `showAdd` to false dismisses the sheet, and the remembered lambda stays bound to
        // the first state object passed in.
        AddSheet(controller, remember { { showAdd.value = false } })
    }
}

// Add sheet shown inside a modal bottom sheet.
@Composable
private fun ColumnScope.AddSheetContent(controller: GhostlyController, showAdd: MutableState<Boolean>) {
    AddSheet(controller, remember { { showAdd.value = false } })
}

/**
 * The overlay fills the enclosing Box through `matchParentSize`, so it covers whatever that Box
 * holds.
 */
@Composable
private fun BoxScope.PickerSheet(open: Boolean, onClose: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The back press is intercepted only while the sheet is open and goes to the same close path
    // as the scrim and the Close label.
    BackHandler(open, onClose)
    var measured by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.matchParentSize()) {
        if (!measured) {
            measured = true
        }
        // The panel height is capped at the smaller of the available height and 600dp. For
        // example, 800dp of space gives 600dp, and 480dp gives 480dp.
        val effective = minOf(maxHeight, 600.dp)
        // The scrim fades in over 195ms while sliding up from 55% of its height, and on exit it
        // slides down 35% as it fades out over 135ms.
        AnimatedVisibility(visible = open, enter = fadeIn(tween(195)) + slideInVertically(sheetEnter, initialOffsetY = { (it * 0.55f).toInt() }), exit = fadeOut(tween(135)) + slideOutVertically(tween(195, easing = LinearOutSlowInEasing), targetOffsetY = { (it * 0.35f).toInt() }), modifier = Modifier.matchParentSize()) {
            // The scrim is 58% opaque black, and tapping it closes the sheet with no ripple.
            Box(Modifier.matchParentSize().background(Color.Black.copy(0.58f)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClose))
        }
        // The panel animates faster than the scrim. It enters from a third of its height with a
        // 90ms fade, and exits 105ms toward a seventh of its height.
        AnimatedVisibility(visible = open, enter = fadeIn(tween(90)) + slideInVertically(sheetEnter, initialOffsetY = { it / 3 }), exit = fadeOut(tween(75)) + slideOutVertically(tween(105, easing = LinearOutSlowInEasing), targetOffsetY = { it / 7 }), modifier = Modifier.align(Alignment.Center)) {
            // The panel width is at most 560dp and fills narrower screens. Its height is bounded
            // by `effective`, and the 24dp padding sits inside the border.
            Box(Modifier.widthIn(max = 560.dp).fillMaxWidth().heightIn(max = effective).clip(RoundedCornerShape(24.dp)).background(Ghost.colors.surface1).border(BorderStroke(1.dp, Ghost.colors.hairline), RoundedCornerShape(24.dp)).padding(24.dp)) {
                // The title takes the row's spare width, so Close stays at the right edge. The
                // caller's content goes below the title, and the trailing weighted spacer takes up
                // any leftover height.
                Column(verticalArrangement = Arrangement.spacedBy(18.dp), content = {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) { Text(title, Modifier.weight(1f), color = Ghost.colors.textBright, style = Ghost.type.section); Text("Close", Modifier.clip(RoundedCornerShape(Radius.control)).clickable(onClick = onClose).padding(horizontal = 10.dp, vertical = 6.dp), color = Ghost.colors.green, style = Ghost.type.body) }
                Column(Modifier.fillMaxWidth(), content = content)
                Spacer(Modifier.weight(1f))
                })
            }
        }
    }
}

/**
 * An edit that would make the text longer than `maxLength` is dropped whole, including pastes. For
 * example, with `maxLength` 6 and "abcdef" shown, typing "g" leaves "abcdef" unchanged.
 */
@Composable
fun RequiredField(label: String, hint: String, value: String, onChange: (String) -> Unit, maxLength: Int, type: KeyboardType, isPassword: Boolean, action: ImeAction, onDone: () -> Unit) {
    Text(label.uppercase(), color = Ghost.colors.textMuted, style = Ghost.type.label)
    Spacer(Modifier.height(8.dp))
    // `onDone` runs only on the keyboard's Done action, so it never fires when `action` is another
    // ImeAction. When `isPassword` is true the text is masked on screen, but the raw string is
    // still what reaches `onChange`.
    TextField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onChange(it) },
        placeholder = { Text(hint) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(imeAction = action, keyboardType = type),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        colors = TextFieldDefaults.colors(
            focusedTextColor = Ghost.colors.textBright, unfocusedTextColor = Ghost.colors.textBright, cursorColor = Ghost.colors.green,
            focusedContainerColor = Ghost.colors.surface1, unfocusedContainerColor = Ghost.colors.surface1, focusedIndicatorColor = Ghost.colors.green, unfocusedIndicatorColor = Ghost.colors.hairline,
        ),
        textStyle = Ghost.type.mono,
        modifier = Modifier.fillMaxWidth(),
    )
}

/*
 * Shows a modal bottom sheet over a darkening scrim and moves it with a single vertical pixel
 * offset, where 0 is fully raised and the sheet height is fully hidden. A LaunchedEffect keyed on
 * visible animates that offset in or out. The drag handle and a nested-scroll connection on the
 * sheet both write the same offset and decide on release whether to dismiss or where to settle. A
 * shared settle job lets any new drag or visibility change cancel a running animation, and the
 * sheet stays composed until the slide-out finishes.
 */
/*
 * Bottom sheet drawn over a dimming scrim. The sheet is translated vertically:
 * it slides up to a resting position when [visible] turns true, can be dragged
 * (by its handle or through its scrolling content) up to its full height or
 * down to dismiss, and slides out before it leaves composition.
 */
@Composable
fun PickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Kept separate from visible so the sheet can stay composed while it slides out after visible
    // turns false.
    var sheetOpen by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val maxHeightPx = constraints.maxHeight.toFloat()
        val height = maxHeightPx * 0.92f
        // With a 1000 px container, height is 920 and collapsed is 920 - 580 = 340, so at rest the
        // sheet is translated 340 px down.
        val collapsed = height - maxHeightPx * 0.58f          // resting offset; 58% of the container stays visible
        // Starts at height, fully below the bottom edge, so the first open slides up from
        // off-screen; it is remembered without keys, so a later size change does not reset it.
        val offsetPx = remember { mutableFloatStateOf(height) }
        val scope = rememberCoroutineScope()
        // Holds whichever settle animation is running; each drag path cancels it first so an
        // animation and a finger never write offsetPx at the same time.
        var settleJob by remember { mutableStateOf<Job?>(null) }

        LaunchedEffect(visible) {
            // A new visibility value replaces any animation still running from the previous one.
            settleJob?.cancel()
            if (visible) {
                sheetOpen = true
                settleJob = scope.launch {
                    animate(offsetPx.floatValue, collapsed, animationSpec = tween(380)) { value, _ ->
                        offsetPx.floatValue = value
                    }
                }
            } else {
                settleJob = scope.launch {
                    animate(offsetPx.floatValue, height, animationSpec = tween(180)) { value, _ ->
                        offsetPx.floatValue = value
                    }
                    // Reached only if the slide-out finishes; if visible turns true again first,
                    // the job is cancelled and the sheet stays composed.
                    sheetOpen = false
                }
            }
        }
        // Nothing, not even the scrim, is drawn while the sheet is closed.
        if (!sheetOpen) return@BoxWithConstraints

        // Rebuilt when the size-derived bounds change, so the callbacks never compare against
        // stale collapsed or height values.
        val nestedScroll = remember(collapsed, height) {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // swipe up -> raise the sheet to full height before the content scrolls
                    val cur = offsetPx.floatValue
                    // The returned offset is what the sheet took: at cur 340 with available.y
                    // -400, next is 0, -340 is consumed and the content scrolls the remaining -60.
                    if (available.y < 0f && cur > 0f) {
                        settleJob?.cancel()
                        val next = (cur + available.y).coerceAtLeast(0f)
                        offsetPx.floatValue = next
                        return Offset(0f, next - cur)
                    }
                    return Offset.Zero
                }

                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                    // content at top, keep dragging down -> lower the sheet
                    val cur = offsetPx.floatValue
                    // onPostScroll sees only what the content left over, so the sheet lowers only
                    // once the content can scroll no further up.
                    if (available.y > 0f && cur < height) {
                        settleJob?.cancel()
                        val next = (cur + available.y).coerceAtMost(height)
                        offsetPx.floatValue = next
                        return Offset(0f, next - cur)
                    }
                    return Offset.Zero
                }

                override suspend fun onPreFling(available: Velocity): Velocity {
                    val cur = offsetPx.floatValue
                    // At full height the fling is left entirely to the content.
                    if (cur <= 0f) return Velocity.Zero
                    // Dismisses past the midpoint between the resting and hidden positions (630 px
                    // in the 920/340 example) or on a downward fling faster than 300 at or below
                    // rest.
                    if (cur > collapsed + (height - collapsed) / 2f || (available.y > 300f && cur >= collapsed)) {
                        // The slide-out itself runs only when the caller turns visible false and
                        // the LaunchedEffect reacts.
                        onDismiss()
                    } else {
                        val target = when {
                            available.y < -300f -> 0f
                            available.y > 300f -> collapsed
                            // Without a fast fling, the sheet snaps to whichever stop is nearer:
                            // at cur 100 with collapsed 340, 100 < 170 picks full height.
                            cur < collapsed / 2f -> 0f
                            else -> collapsed
                        }
                        settleJob = scope.launch {
                            animate(cur, target, animationSpec = tween(180)) { value, _ ->
                                offsetPx.floatValue = value
                            }
                        }
                    }
                    // Consuming all velocity keeps the content from also flinging while the sheet
                    // settles.
                    return available
                }
            }
        }

        // Full-screen dismiss layer; the scrim alpha is 1 at offset 0, about 0.63 at the 340/920
        // rest and 0 when hidden.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // scrim fades as the sheet slides down
                    alpha = (1f - offsetPx.floatValue / height).coerceIn(0f, 1f)
                }
                .background(Color.Black.copy(alpha = 0.55f)).hoverSound()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        // The sheet keeps a fixed height and only its translation changes, so layout is not redone
        // while dragging.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 620.dp)
                .fillMaxWidth()
                .height(with(LocalDensity.current) { height.toDp() })
                .graphicsLayer {
                    // slide the sheet by its current offset
                    translationY = offsetPx.floatValue
                }
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Ghost.colors.surface1).hoverSound()
                // opaque so taps inside the sheet do not fall through to the dismiss layer
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { },
                )
                .nestedScroll(nestedScroll),
        ) {
            // drag handle
            val handleHeight = 28.dp
            // delta is positive when dragging down; the clamp keeps the offset between fully
            // raised and fully hidden.
            val dragState = rememberDraggableState { delta ->
                settleJob?.cancel()
                offsetPx.floatValue = (offsetPx.floatValue + delta).coerceIn(0f, height)
            }
            // The handle and title form the drag region; its release rule matches onPreFling so
            // both gestures settle the same way.
            Column(
                Modifier.fillMaxWidth().draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = { velocityY ->
                        val cur = offsetPx.floatValue
                        if (cur > collapsed + (height - collapsed) / 2f || (velocityY > 300f && cur >= collapsed)) {
                            onDismiss()
                        } else {
                            val target = when {
                                velocityY < -300f -> 0f
                                velocityY > 300f -> collapsed
                                cur < collapsed / 2f -> 0f
                                else -> collapsed
                            }
                            // Stored so a following drag or visibility change can cancel this
                            // snap.
                            settleJob = scope.launch {
                                animate(cur, target, animationSpec = tween(180)) { value, _ ->
                                    offsetPx.floatValue = value
                                }
                            }
                        }
                    },
                ),
            ) {
                Box(
                    Modifier.fillMaxWidth().height(handleHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(width = 36.dp, height = 4.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.28f)),
                    )
                }
                Text(
                    title,
                    modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // Scrolls of this content reach the nested-scroll connection above, which lets them
            // move the sheet before and after the content scrolls.
            content()
        }
    }
}

/*
 * Drives a draggable picker sheet and page transitions. Drags move a shared float offset within a
 * range, and on release the velocity or position picks a resting point that a spring animation
 * reaches. The sheet's alpha fades as the offset grows. Every new drag or animation first cancels
 * the job held in the shared state, so only one writer moves the offset at a time.
 */
internal fun readOffset(state: MutableFloatState): Float = state.floatValue

internal fun readJob(state: MutableState<Job?>): Job? = state.value

internal fun setOffset(state: MutableFloatState, value: Float) { state.floatValue = value }

/** One page-to-page move: +1 forward, -1 back, and its 0..1 progress. */
class PageMove(val heading: Int, val progress: State<Float>)

internal fun animateTo(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    offset: MutableFloatState,
    target: Float,
    onEnd: () -> Unit = {},
) {
    // The old spring is cancelled before the new launch; a cancelled animation throws out of
    // animate, so onEnd runs only when the target is reached.
    readJob(job)?.cancel()
    setJob(job, scope.launch {
        animate(readOffset(offset), target, 0f, spring<Float>(stiffness = 500f)) { value, _ ->
            setOffset(offset, value)
        }
        onEnd()
    })
}

internal fun settle(
    lower: Float,
    upper: Float,
    onSettled: () -> Unit,
    offset: MutableFloatState,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    velocity: Float,
) {
    // Example with lower 200 and upper 600: a fling above 1400 from 150 rests at lower; otherwise
    // offset 400 passes 360 and goes to upper, 300 rests at lower, and 80 returns to 0.
    val target = when {
        velocity > 1400f -> if (readOffset(offset) < lower - 1f) lower else upper
        velocity < -1400f -> 0f
        readOffset(offset) > lower + (upper - lower) * 0.4f -> upper
        readOffset(offset) > lower / 2f -> lower
        else -> 0f
    }
    // Reaching upper hands off to onSettled and starts no animation.
    if (target == upper) {
        onSettled()
    } else {
        animateTo(scope, job, offset, target)
    }
}

internal fun GraphicsLayerScope.pickerSheetLayer(range: Float, offset: MutableFloatState) {
    compositingStrategy = CompositingStrategy.ModulateAlpha
    // Offset 0 gives full opacity and offset equal to range gives none.
    alpha = (1f - readOffset(offset) / range).coerceIn(0f, 1f)
}

internal fun MutableState<Job?>.pickerSheetDrag(
    maxOffset: Float,
    offset: MutableFloatState,
    delta: Float,
) {
    // A drag stops any running spring so the finger's position wins.
    readJob(this)?.cancel()
    setOffset(offset, (readOffset(offset) + delta).coerceIn(0f, maxOffset))
}

@Composable
fun <T : Enum<T>> rememberPageMove(to: T): PageMove {
    var previous by remember { mutableStateOf(to) }
    // Computed before SideEffect updates previous, so it compares against the old page; equal
    // ordinals count as forward.
    val direction = remember(to) { if (to.ordinal >= previous.ordinal) 1 else -1 }
    SideEffect { previous = to }

    // Restarts the clock from 0 once per new target, waiting one frame before running it.
    val clock = remember { StepClock(initial = 1f) }
    var fading by remember { mutableStateOf(to) }
    LaunchedEffect(to) {
        // On first composition fading already equals to, so the clock stays at its initial 1.
        if (fading == to) return@LaunchedEffect
        clock.set(0f)
        fading = to
        withFrameNanos { }
        clock.run(PAGE_MS)
    }
    // Reads 0 until the effect has set fading to the new target.
    val contentT = remember(clock, to) {
        derivedStateOf { if (fading == to) clock.value else 0f }
    }

    return remember(direction, contentT) { PageMove(direction, contentT) }
}

/**
 * Incoming content appears at once, while outgoing content stays at scale 1 for 1260 ms without
 * clipping.
 */
fun androidx.compose.animation.AnimatedContentTransitionScope<*>.travelSpec(): ContentTransform =
    (EnterTransition.None togetherWith
        scaleOut(targetScale = 1f, animationSpec = tween(durationMillis = 1260)))
        .using(SizeTransform(clip = false))

/*
 * Builds the page-to-page transition modifier, driven by the shared PageMove.progress state rather
 * than by the visibility transition's own values, plus a small canvas wrapper for the booth glyph.
 */
/**
 * Page-to-page travelling for a page taking part in [move].
 *
 * While the move's progress is below 1, one curve of [move]'s progress is sampled three ways:
 *  - depth: the page scales toward or away from its resting size; [PageMove.heading] decides whether
 *    the leaving page grows or shrinks and which size the arriving page starts from.
 *  - opacity: the leaving page fades out and the arriving page fades in.
 *  - out of focus: the page is blurred while it is away from its resting place.
 *
 * With reduce motion on it is a plain cross-dissolve. Once the move has settled, a leaving page is
 * hidden and an arriving page is left as it is.
 */
@Composable
fun Modifier.travel(scope: AnimatedVisibilityScope, move: PageMove, leaving: Boolean): Modifier {
    val reduceMotion = LocalReduceMotion.current
    val leftward = move.heading < 0
    // Adding a 1260 ms animation to the scope's transition keeps the enter/exit transition running
    // at least that long, so the page stays composed while the move plays.
    scope.transition.animateFloat(transitionSpec = { tween(1260) }, label = "hold") {
        if (it == EnterExitState.Visible) 0f else 1f
    }
    // derivedStateOf recomposes only when progress crosses 1, not on every frame; keying on move
    // gives each new move fresh state.
    val holding by remember(move) { derivedStateOf { move.progress.value < 1f } }

    // A settled leaving page stays composed but is drawn fully transparent.
    if (!holding) return if (leaving) graphicsLayer { alpha = 0f } else this

    // Progress is read inside the layer block, so each frame only redraws the layer instead of
    // recomposing.
    return graphicsLayer {
        val p = move.progress.value
        val toPx = 10.dp.toPx()
        // Eased fade progress, starting slightly after the move does.
        val at = smootherstep(((p - 0.06f) / 0.72f).coerceIn(0f, 1f))
        if (reduceMotion) {
            alpha = if (leaving) 1f - at else at
            return@graphicsLayer
        }
        val scale: Float
        // Blur radius in pixels.
        val lift: Float
        if (leaving) {
            // Moves away from its resting size, growing soft as it goes.
            val t = easeOutCubic((p / 0.75f).coerceIn(0f, 1f))
            // Interpolates from 1 to 0.94 for a leftward move or to 1.06 otherwise, reaching the
            // target at p = 0.75.
            scale = ((if (leftward) 0.94f else 1.06f) - 1f) * t + 1f
            lift = toPx * t
            // At p = 0.75, t = 1, so alpha is 0.78 times the remaining fade.
            alpha = ((1f - t * 0.22f) * (1f - at)).coerceIn(0f, 1f)
        } else {
            // Settles to its resting size, snapping into focus.
            val t = easeOutQuint(p)
            // The arriving page starts at the size opposite to where the leaving page heads.
            val from = if (leftward) 1.06f else 0.94f
            scale = from + (1f - from) * t
            // Blur clears by p = 0.84.
            lift = toPx * (1f - easeOutCubic(((p - 0.04f) / 0.8f).coerceIn(0f, 1f)))
            alpha = at
        }
        scaleX = scale
        scaleY = scale
        // Blurs under half a pixel get no render effect; Decal treats pixels outside the layer as
        // transparent.
        renderEffect = if (lift > 0.5f) BlurEffect(lift, lift, TileMode.Decal) else null
    }
}

@Composable
internal fun BoothGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier) { drawBoothGlyph(color) }
}

/*
 * Lays out the first-run onboarding screen as one centered, scrollable column whose top spacing is
 * derived from the available height. The clipboard import is handled here, while the other two
 * actions are handed back to the caller through onAdd and onBuy. All visible text goes through tr
 * before it is shown.
 */
// Onboarding screen: hero area, wordmark, tagline and the three ways to get started.
@Composable
private fun Onboarding(controller: GhostlyController, onAdd: () -> Unit, onBuy: () -> Unit) {
    val c = Ghost.colors
    // maxHeight is measured before the status and navigation bar paddings, which are applied
    // inside the column, so the hero zone is based on the full height including the bars.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The hero zone is ~46% of the screen height, clamped to 230..440 dp; if the whole
        // column overflows a small screen it scrolls.
        val heroZone = (maxHeight * 0.46f).coerceIn(230.dp, 440.dp)
        // verticalScroll comes before the inset and horizontal paddings, so those paddings belong
        // to the scrolled content and move with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Space reserved for the hero area above the wordmark.
            Spacer(Modifier.height(heroZone * 0.94f))
            // Worked example: a height of 800 dp gives a 368 dp hero zone and a 345.92 dp spacer.
            // A height of 400 dp gives 184 dp, which is raised to 230 dp, so the spacer is 216.2
            // dp.
            Spacer(Modifier.height(30.dp))
            Wordmark(controller.platform.appVersion,
                style = MaterialTheme.typography.displayMedium,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            val s = tr(
                "Свободный интернет без тормозов.\nYouTube, Instagram, Telegram — как будто ничего и не блокировали.",
            )
            Text(s, style = MaterialTheme.typography.bodyLarge.copy(color = c.ink2),
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 360.dp))
            Spacer(Modifier.height(30.dp))
            // widthIn caps this button column at 380 dp and fillMaxWidth then takes all of it. On
            // narrow screens the buttons span the padded width, and on wide ones they stay 380 dp
            // wide, centered by the outer column.
            Column(modifier = Modifier.widthIn(max = 380.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start) {
                AccentButton(tr("Вставить ссылку из буфера"), {
                    // Haptic feedback fires before the import. A null clipboard read becomes an
                    // empty string, so import always receives non-null text.
                    controller.haptic(); controller.import(controller.platform.readClipboard().orEmpty())
                }, modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.ContentPaste)
                SoftButton(tr("Другие способы"), onClick = onAdd,
                    modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.QrCodeScanner)
                // Only this button passes a tint, set to the accent color.
                SoftButton(tr("Купить подписку"), onClick = onBuy,
                    modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.ShoppingBag, tint = c.accent)
            }
            Spacer(Modifier.height(20.dp))
            Text(tr("Подходит любая подписка VLESS / VMess / Trojan / Shadowsocks / Hysteria2 / WireGuard"),
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            // Trailing space below the footnote at the end of the scrollable content.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/*
 * Shows a bottom-sheet style form for adding a subscription, keeping only two pieces of local
 * state: the typed text and a loading flag. The clipboard tile, the QR tile and the Add button
 * each pass a source label and some text to controller.addSubscription. They then report the
 * Boolean result through the shared done callback. The Buy tile skips that path: it closes the
 * sheet and opens the account screen.
 */
// Sheet for adding a subscription from the clipboard, a QR scan or a purchase.
@Composable
private fun AddSheet(controller: GhostlyController, close: () -> Unit) {
    val c = Ghost.colors
    var input by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Clears loading whatever the outcome but closes only on success, so a failed import leaves
    // the sheet open with the typed text intact.
    val done = { ok: Boolean -> loading = false; if (ok) close() }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
        Text(tr("Добавить"), style = MaterialTheme.typography.headlineSmall)
        Text(tr("Подписка, ссылка на сервер или JSON-конфиг"), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SourceTile(tr("Из буфера"), Icons.Rounded.ContentPaste, Modifier.weight(1f)) {
                loading = true
                // A null clipboard becomes an empty string, and isNotBlank short-circuits, so
                // blank clipboard text never reaches addSubscription and simply calls done(false).
                val text = controller.platform.clipboard.readText().orEmpty()
                done(text.isNotBlank() && controller.addSubscription("Imported", text))
            }
            // The QR tile exists only when the platform supplies a scanner; without one, the two
            // remaining tiles split the row, each with weight 1f.
            controller.platform.qrScanner?.let { scanner ->
                SourceTile(tr("QR-код"), Icons.Rounded.QrCodeScanner, Modifier.weight(1f)) {
                    loading = true
                    // The result arrives through this callback, and done (which clears loading) is
                    // called only from inside it.
                    scanner { raw ->
                        val payload = raw.trim()
                        done(payload.isNotEmpty() && controller.addSubscription("QR", payload))
                    }
                }
            }
            SourceTile(tr("Купить"), Icons.Rounded.ShoppingBag, Modifier.weight(1f)) {
                // The sheet is closed before openAccount("renew") runs, and loading is never set
                // because nothing is added here.
                close()
                controller.openAccount("renew")
            }
        }
        Spacer(Modifier.height(16.dp))
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile))
                .background(c.surface3)
                .border(1.dp, c.hairline, RoundedCornerShape(Radius.tile))
                .padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box stacks its children, so this hint sits under the text field and shows only
            // while nothing is typed.
            if (input.isEmpty()) {
                Text(tr("https://… или vless://…"), color = c.ink3, style = MaterialTheme.typography.bodyMedium)
            }
            BasicTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth().height(80.dp),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = c.ink),
                cursorBrush = SolidColor(c.accent),
            )
        }
        Spacer(Modifier.height(12.dp))
        AccentButton(if (loading) tr("Загружаю…") else tr("Добавить"), {
            loading = true
            // The text goes to addSubscription as typed, untrimmed, unlike the QR payload.
            done(controller.addSubscription("Subscription", input))
        }, Modifier.fillMaxWidth(), enabled = input.isNotBlank() && !loading)
    }
}

/*
 * Draws a clickable source tile (an icon above a label in a rounded, bordered surface box) and
 * defines three private easing curves that take 0 to 0 and 1 to 1. The tile's press-scale effect
 * and its click handler share one interaction source, so pressing shrinks the tile to 95% with no
 * ripple.
 */
/**
 * The caller's modifier comes first, so any size or weight it sets applies before the scale, clip,
 * background and border added here.
 */
@Composable
private fun SourceTile(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    val c = Ghost.colors
    // Remembered so the same source survives recomposition, since pressScale reads the presses
    // that clickable reports into it.
    val src = remember { MutableInteractionSource() }
    // Padding is applied last, so the 18dp sits inside the clickable, bordered area.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .pressScale(src, 0.95f)
            .clip(RoundedCornerShape(Radius.tile))
            .background(c.surface2)
            .border(1.dp, c.hairline, RoundedCornerShape(Radius.tile))
            .hoverSound()
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(vertical = 18.dp),
    ) {
        Icon(icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(26.dp))
        Spacer(Modifier.height(8.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/** Quintic ease-out: 1 - (1 - t)^5. */
private fun easeOutQuint(t: Float) = 1f - (1f - t).pow(5)

/** Cubic ease-out: 1 - (1 - t)^3. */
private fun easeOutCubic(t: Float) = 1f - (1f - t).pow(3)

/** Perlin's smootherstep: 6t^5 - 15t^4 + 10t^3. */
private fun smootherstep(t: Float) = t * t * t * (t * (6f * t - 15f) + 10f)
