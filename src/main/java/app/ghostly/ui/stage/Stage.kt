/*
 * The music stage: the track that plays now and its audio levels, which the night scene's lights
 * follow, and the overlay that names the track.
 */
package app.ghostly.ui.stage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.ui.theme.Ghost

/** A playing (or paused) track. */
data class Track(val artist: String, val title: String, val playing: Boolean)

/** Audio levels, each 0..1. */
data class AudioLevels(val bass: Float, val beat: Float, val mood: Float, val vocal: Float)

class StageState {
    val track: MutableState<Track?> = mutableStateOf(null)
    var a: AudioLevels? = null
}

val LocalStage = compositionLocalOf<StageState?> { null }

/** Names the playing track at the bottom of the screen. */
@Composable
fun StageOverlay(stage: StageState) {
    val t = stage.track.value ?: return
    if (!t.playing) return
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
        Text("${t.artist} — ${t.title}", color = Ghost.colors.textMuted, style = Ghost.type.label)
    }
}
