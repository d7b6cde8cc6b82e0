/*
 * Routes tab changes and builds the main night scene. goTab cancels any pending switch held in
 * jobState before acting, so only the latest request can change the tab. A move to Home can be
 * delayed so the sail-out animation plays first. bodyContent works out the current block, fades in
 * a blood veil, replays the reveal sound, and disposes the controller when the scene leaves
 * composition. It then hands the shared state holders on to contentLayer inside NightScene.
 */
package app.ghostly.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.ghostly.core.model.AppSettings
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

internal fun currentTab(state: MutableState<Tab>): Tab = state.value

private fun currentJob(state: MutableState<Job?>): Job? = state.value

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
        soundEffect(ban, controller, settingsState)
    }
    // Controller cleanup when the scene leaves composition.
    DisposableEffect(Unit) { onDispose { controllerDisposer(controller) } }

    NightScene(
        state = night,
        orb = orb,
        orbTo = sceneKey,
        bloodVeil = bloodAlpha(blood),
        ambientOn = currentSettings(settingsState).danceMusic,
        ambientPlaying = { controller.platform.isMusicPlaying() },
    ) {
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
