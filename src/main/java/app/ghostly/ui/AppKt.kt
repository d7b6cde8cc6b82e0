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

@Composable
private fun AnimatedContentScope.tabContent(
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
