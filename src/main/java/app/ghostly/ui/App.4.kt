/*
 * Root composable that chooses one of four layouts from the onboarded flag, the cabinet flag and
 * the window width. Its state lives in remembered holders, and the holders themselves are passed
 * to goTab, tabContent and the onboarding callbacks so those can read or change tab, overlay and
 * onboarding state. On narrow windows, pages switch through AnimatedContent above a bottom TabBar.
 * Wide onboarded windows get DesktopShell instead.
 */
package app.ghostly.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.LocalAnchorsActive
import app.ghostly.ui.components.NightState
import app.ghostly.ui.screens.HomeScreen
import app.ghostly.ui.screens.peekBrush
import app.ghostly.ui.screens.predictiveCard
import app.ghostly.ui.screens.cabinet.CabinetScreen
import kotlinx.coroutines.Job

@Composable
fun GhostlyApp(
  controller: GhostlyController,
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
  val tabs = Tab.entries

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
            tabContent(this@AnimatedContent, move, t, tabState, controller, pagePadding, overlayOpen, onboardingFinishedState)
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

      // wideLayout is written in a SideEffect, after a composition succeeds, rather than during
      // composition.
      SideEffect {
        wideLayout = wide
      }
    }
  }
}
