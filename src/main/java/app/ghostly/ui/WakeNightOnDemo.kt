/*
 * Demo step that sets the night's wake flag to true one second after being called.
 */
package app.ghostly.ui

import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.NightState

import kotlinx.coroutines.delay

/** "wake" demo: after the grace window, flip the night to "everyone up". */
internal suspend fun wakeNightOnDemo(controller: GhostlyController, night: NightState) {
    // Any other demo value returns at once, without suspending.
    if (controller.platform.demo == "wake") { delay(WAKE_DEMO_GRACE_MS); night.pokeWake(true) }
}

private const val WAKE_DEMO_GRACE_MS = 1_000L
