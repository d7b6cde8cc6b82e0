/*
 * Renders the tab area and the server picker sheet. tabContent runs inside an animated content
 * transition and shows one screen for each Tab value. HomeScreen and ServersScreen get callbacks
 * that set the shared first-sheet and servers-sheet MutableState flags. pickerSheetContent reuses
 * ServersScreen inside a column-scoped sheet, and it clears the first-sheet flag before it sets
 * the servers-sheet flag.
 */
package app.ghostly.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.ui.screens.HomeScreen
import app.ghostly.ui.screens.ServersScreen
import app.ghostly.ui.screens.SettingsScreen
import app.ghostly.ui.screens.cabinet.CabinetScreen
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.sp
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.plate
import app.ghostly.ui.components.pressScale
import app.ghostly.ui.components.softShadow
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.Motion

@Composable
internal fun AnimatedContentScope.tabContent(
    move: PageMove,
    tab: Tab,
    tabState: MutableState<Tab>,
    controller: GhostlyController,
    values: PaddingValues,
    firstSheetState: MutableState<Boolean>,
    serversSheetState: MutableState<Boolean>,
) {
    // The travel flag is true when this tab differs from the one held in tabState, so travel can
    // treat it differently from the current tab.
    Box(
        modifier = Modifier.fillMaxSize().travel(this, move, tab != currentTab(tabState)),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 620 dp, and the outer TopCenter alignment centres this column on
        // wider screens.
        Box(
            modifier = Modifier.widthIn(max = 620.dp).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            when (tab) {
                Tab.HOME -> {
                    // The Home servers action opens the first sheet, not the servers sheet.
                    HomeScreen(
                        controller = controller,
                        onOpenServers = { setFirstSheetOpen(firstSheetState, true) },
                        values = values,
                    )
                }
                Tab.SERVERS -> {
                    // This callback sets the servers-sheet flag to true.
                    ServersScreen(
                        controller = controller,
                        values = values,
                        onOpenFirstSheet = { setServersSheetOpen(serversSheetState, true) },
                    )
                }
                Tab.ACCOUNT -> {
                    CabinetScreen(controller = controller, values = values)
                }
                Tab.SETTINGS -> {
                    SettingsScreen(controller = controller, values = values)
                }
            }
        }
    }
}

/**
 * Passes the sheet's open change to setPickerOpen, with the arguments in swapped order.
 */
private fun pickerOpenChanged(open: Boolean, pickerState: MutableState<Boolean>) {
    setPickerOpen(pickerState, open)
}

@Composable
private fun ColumnScope.pickerSheetContent(
    controller: GhostlyController,
    values: PaddingValues,
    firstSheetState: MutableState<Boolean>,
    serversSheetState: MutableState<Boolean>,
) {
    // Only the bottom padding is kept, raised by 24 dp, so a 16 dp inset gives 40 dp.
    val pickerValues = PaddingValues(bottom = values.calculateBottomPadding() + 24.dp)
    // The header is hidden here. Switching sheets clears the first-sheet flag before setting the
    // servers-sheet flag, and dismissing only clears the first-sheet flag.
    ServersScreen(
        controller = controller,
        values = pickerValues,
        onOpenFirstSheet = {
            setFirstSheetOpen(firstSheetState, false)
            setServersSheetOpen(serversSheetState, true)
        },
        onDismiss = { setFirstSheetOpen(firstSheetState, false) },
        showHeader = false,
    )
}

/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readTextState(state: MutableState<String>): String = state.value

private fun setFirstSheetOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun setServersSheetOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/*
 * Draws a rounded, shadowed bar of tab pills in which the selected pill widens, gains a tinted
 * background and shows its title next to its icon. TabBar walks the tab list once and, for each
 * tab, animates the background color, icon tint, width and an icon pop value from whether that tab
 * equals `selected`. A click only reports the tab through onSelect, and TabBar never changes the
 * selection itself. Every pill keeps one remembered interaction source, shared by its press-scale
 * effect and its click handler.
 */
@Composable
internal fun TabBar(tabs: List<Tab>, selected: Tab, onSelect: (Tab) -> Unit, modifier: Modifier) {
    // Ghost.colors supplies the accent, the ink shades and the `lit` value that the color blends
    // below interpolate with.
    val c = Ghost.colors
    // The same shape is passed to softShadow and plate so the shadow outline matches the plate it
    // sits under.
    val shape = RoundedCornerShape(32.dp)
    Row(
        modifier = modifier
            .softShadow(shape, 1f)
            .plate(shape, true)
            .padding(7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { tab ->
            val active = tab == selected
            // One source per pill, shared by pressScale and clickable, so a press both shrinks the
            // pill to 0.9 and triggers the click; with indication set to null, this scale is the
            // only press feedback.
            val interaction = remember { MutableInteractionSource() }

            val pillBg by animateColorAsState(
                // Active pill: a faint white wash that warms toward the accent as `lit` rises.
                if (active) lerp(Color.White.copy(alpha = 0.08f), c.accent.copy(alpha = 0.18f), c.lit)
                else Color.Transparent,
                Motion.quick(),
            )
            // The active glyph leans from ink toward a lightened accent as `lit` rises.
            val iconTint by animateColorAsState(
                if (active) lerp(c.ink, lerp(c.accent, Color.White, 0.32f), c.lit) else c.ink4,
                Motion.quick(),
            )
            // Width spring: selected pills are wider and settle with a little bounce.
            val pillWidth by animateDpAsState(
                if (active) 116.dp else 56.dp, Motion.bouncy(),
            )
            // Drives the icon's pop and tilt, on the same spring as the width.
            val iconScale by animateFloatAsState(
                if (active) 1f else 0f, Motion.bouncy(),
            )
            // Pressing scales the whole pill, and the clip comes before the background so the tint
            // fills only the 25 dp rounded shape, which is a stadium at 56 by 50 dp.
            Row(
                modifier = Modifier
                    .width(pillWidth).height(50.dp)
                    .pressScale(interaction, pressedScale = 0.9f)
                    .clip(RoundedCornerShape(25.dp))
                    .background(pillBg)
                    .hoverSound()
                    .clickable(interactionSource = interaction, indication = null) { onSelect(tab) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At iconScale 1 the icon draws at 1.08 times size and tilted by -6 degrees, and
                // at 0 it is untouched; values in between scale linearly, so 0.5 gives 1.04 and -3
                // degrees.
                val iconMod = Modifier.graphicsLayer {
                    val s = 1f + 0.08f * iconScale
                    scaleX = s; scaleY = s
                    rotationZ = -6f * iconScale
                }
                // HOME draws its own glyph; the other tabs use Material icons, and any tab other
                // than SERVERS or ACCOUNT falls through to Tune.
                if (tab == Tab.HOME) {
                    BoothGlyph(iconTint, Modifier.size(22.dp).then(iconMod))
                } else {
                    Icon(
                        when (tab) {
                            Tab.SERVERS -> Icons.Outlined.Public
                            Tab.ACCOUNT -> Icons.Outlined.Person
                            else -> Icons.Outlined.Tune
                        },
                        tab.title, modifier = Modifier.size(22.dp).then(iconMod), tint = iconTint,
                    )
                }
                // The label fades and scales in with the selection.
                AnimatedVisibility(
                    visible = active,
                    enter = fadeIn() + scaleIn(initialScale = 0.6f),
                    exit = fadeOut() + scaleOut(targetScale = 0.6f),
                ) {
                    // The label exists only while its pill is active or still running its exit
                    // animation, so an inactive pill holds just the icon.
                    Text(
                        tab.title,
                        modifier = Modifier.padding(start = 8.dp),
                        color = c.ink,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp),
                    )
                }
            }
        }
    }
}
