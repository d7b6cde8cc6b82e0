/*
 * The desktop start: the controller over the desktop platform and VPN, in one window.
 */
package app.ghostly.desktop

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.ghostly.core.GhostlyController
import app.ghostly.ui.GhostlyApp

fun main() {
    val controller = GhostlyController(DesktopPlatform(), DesktopVpn)
    application {
        Window(onCloseRequest = ::exitApplication, title = "Страж") { GhostlyApp(controller) }
    }
}
