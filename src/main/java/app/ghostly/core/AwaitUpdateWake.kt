/*
 * Suspends until a value arrives on the controller's update wake channel.
 */
package app.ghostly.core

suspend fun awaitUpdateWake(controller: GhostlyController) {
    controller.updateWake.receive()
}
