/*
 * Shared hub for the night scene. Page and the poke counters are snapshot state, so changes to
 * them recompose readers. The pointer, the mouse flag and the lookup maps are plain fields, read
 * without subscribing. The requests are counters, so repeating the same request still counts as a
 * change.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class NightState {
    var page: Any by mutableStateOf<Any>(Unit)
    internal val ghosts = HashMap<Any, Rect>()
    internal val skies = HashMap<Any, SkyAnchor>()
    internal val rig = GhostRig()
    // Plain fields, not snapshot state: written on every pointer event.
    internal var pointer: Offset? = null
    internal var mouse = false
    /**
     * The energy getter reads whichever State is assigned here; only changes to that State's value
     * are observed, not replacing this field.
     */
    internal var energySource: State<Float> = mutableFloatStateOf(0f)
    val energy: Float get() = energySource.value

    // Wake requests: the counter changes on every poke, the target says which way.
    var wakePoke by mutableStateOf(0)
    var wakeTarget by mutableStateOf(true)
    fun pokeWake(wake: Boolean) {
        wakeTarget = wake
        wakePoke++
    }

    var sailOutPoke by mutableStateOf(0)
    fun pokeSailOut() { sailOutPoke++ }
}
