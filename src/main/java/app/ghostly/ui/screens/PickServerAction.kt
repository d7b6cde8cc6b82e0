/*
 * Binds one server to a pick callback, so invoking it runs pick(server).
 */
package app.ghostly.ui.screens

import app.ghostly.core.model.Server

internal class PickServerAction(
    private val pick: (Server) -> Unit,
    private val server: Server,
) : () -> Unit {
    override fun invoke() = pick(server)
}
