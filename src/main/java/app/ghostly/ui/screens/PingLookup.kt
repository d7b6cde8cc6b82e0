/*
 * Returns one server's ping from a state-held map by id, or null when the map has no entry.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.State
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Server

internal class PingLookup(
    private val server: Server,
    private val pingsState: State<Map<String, Ping>>,
) : () -> Ping? {
    override fun invoke() = pingsState.value[server.id]
}
