/*
 * Builds the night screen as layers in the parent box: the main scene body, an optional stage
 * overlay, a server picker sheet, a message banner that can be dismissed, and a notice overlay.
 * Box draws its children in order, so the banner and notice appear above the picker and the scene.
 * The caller owns all state. This code reads it, or writes it through small helpers, for example
 * to close the picker or to clear the message on tap.
 */
package app.ghostly.ui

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.NightState
import app.ghostly.ui.components.NoticeOverlay
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.pageFade
import app.ghostly.ui.components.plate
import app.ghostly.ui.components.softShadow
import app.ghostly.ui.stage.StageOverlay
import app.ghostly.ui.stage.StageState
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.CoroutineScope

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
    PickerSheet(this, pickerIsOpen,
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
