/*
 * Like ServerItem, renders the server at index through ServerRow, but where ServerItem passes true
 * it passes whether the id is in favoritesState, and it adds a false argument after the
 * modifier.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Server

class FavoriteServerItem(
    private val items: List<Server>,
    private val controller: GhostlyController,
    private val pick: (Server) -> Unit,
    private val pingsState: State<Map<String, Ping>>,
    private val selectedState: State<String?>,
    private val pingingState: State<Set<String>>,
    private val favoritesState: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an out-of-range index, so the list's item count must match
        // items.
        val s = items[index]
        // Keyed on s.id so a slot that now holds a different server gets a fresh derived ping;
        // derivedStateOf limits recomposition to changes in this server's ping.
        val ping by remember(s.id) { derivedStateOf(PingLookup(s, pingsState)) }
        ServerRow(
            s,
            s.id == selectedState.value,
            ping,
            s.id in pingingState.value,
            s.id in favoritesState.value,
            controller,
            with(scope) { Modifier.animateItem() },
            false,
            onClick = remember(pick, s) { PickServerAction(pick, s) },
        )
    }
}
