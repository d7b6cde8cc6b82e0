/*
 * Renders one lazy-list row: invoke takes the server at index, reads its ping, selection and
 * pinging status from shared state, and passes them to ServerRow.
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

class ServerItem(
    private val items: List<Server>,
    private val controller: GhostlyController,
    private val pick: (Server) -> Unit,
    private val pingsState: State<Map<String, Ping>>,
    private val selectedState: State<String?>,
    private val pingingState: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // derivedStateOf over PingLookup notifies this row only when its own ping changes, not on
        // every map update; the s.id key rebuilds it when the index now holds another server.
        val ping by remember(s.id) { derivedStateOf(PingLookup(s, pingsState)) }
        // with(scope) supplies the LazyItemScope receiver that animateItem needs; onClick is
        // remembered per pick and server, so the same action instance survives recomposition.
        ServerRow(
            s,
            s.id == selectedState.value,
            ping,
            s.id in pingingState.value,
            true,
            controller,
            with(scope) { Modifier.animateItem() },
            onClick = remember(pick, s) { PickServerAction(pick, s) },
        )
    }
}
