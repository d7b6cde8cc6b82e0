/*
 * Demo step that sets the night's wake flag to false one second after being called.
 */
package app.ghostly.ui

import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.NightState

import kotlinx.coroutines.delay

/** "sleep" demo: after a grace window, flip the played night to "everyone asleep". */
internal suspend fun sleepNightOnDemo(controller: GhostlyController, night: NightState) {
    // Any other demo value returns at once, without suspending.
    if (controller.platform.demo == "sleep") { delay(SLEEP_DEMO_GRACE_MS); night.pokeWake(false) }
}

private const val SLEEP_DEMO_GRACE_MS = 1_000L
