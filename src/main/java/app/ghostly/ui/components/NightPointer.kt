/*
 * Runs until its coroutine is cancelled, reading every event in the Initial pass so that it sees
 * positions before descendant handlers do. It consumes nothing. For each event it writes only the
 * first change's pointer type and offset into the night state.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

// Feeds the night state with the first pointer's position, shifted by [origin].
internal suspend fun AwaitPointerEventScope.trackNightPointer(
    night: NightState,
    origin: MutableState<Offset>,
) {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        // An event with no changes leaves the previous pointer and mouse flag untouched.
        e.changes.firstOrNull()?.let { c ->
            val mouse = c.type == PointerType.Mouse
            night.mouse = mouse
            // Mouse trails permanently; touch only while the finger is down.
            night.pointer =
                if (e.type != PointerEventType.Exit && (mouse || c.pressed))
                    c.position + origin.value else null
        }
    }
}
