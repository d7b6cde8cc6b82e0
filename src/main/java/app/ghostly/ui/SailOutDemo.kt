/*
 * Scripts a timed demo that switches tabs, triggers the night's sail-out and returns to Home,
 * pacing each step by frame time.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.NightState

/** "sailout" demo: after a grace window, open the server list, hold, launch the
 *  sail-out, then hop back to Home. All waits run off the frame clock. */
internal suspend fun sailOutDemo(
    controller: GhostlyController,
    night: NightState,
    tab: MutableState<Tab>,
) {
    if (controller.platform.demo != "sailout") return
    waitFrameMs(SAILOUT_GRACE_MS)
    tab.value = Tab.SERVERS
    waitFrameMs(SAILOUT_TAKE_MS)
    night.pokeSailOut()
    waitFrameMs(SAILOUT_HOP_MS)
    tab.value = Tab.HOME
}

/** Wait at least [ms] of frame-clock time. */
private suspend fun waitFrameMs(ms: Long) {
    val start = withFrameNanos { it / 1_000_000L }
    // Each withFrameNanos call suspends until the next frame, so the check runs once per frame and
    // can overshoot ms by up to one frame.
    while (withFrameNanos { it / 1_000_000L } - start < ms) Unit
}

private const val SAILOUT_GRACE_MS = 700L
private const val SAILOUT_TAKE_MS = 2_300L
/**
 * The whole sequence takes at least 700 + 2300 + 760 = 3760 ms of frame time.
 */
private const val SAILOUT_HOP_MS = 760L
