/*
 * Sets up the process: crash reporting comes first, then VPN, sounds, localisation and the widget
 * and notification watchers, in that order. platform and controller are created lazily on first
 * use. instance makes the application reachable everywhere once onCreate has set it.
 */
package app.ghostly.vpn

import android.app.Application
import app.ghostly.core.GhostlyController
import app.ghostly.core.vpn.LoopbackAuthenticator
import app.ghostly.i18n.L10n
import app.ghostly.vpn.service.AndroidVpn
import app.ghostly.vpn.service.GhostlyWidget
import app.ghostly.vpn.service.NotificationActions
import kotlinx.coroutines.runBlocking

class GhostlyApplication : Application() {
    val platform: AndroidPlatform by lazy { AndroidPlatform(this) }

    val controller: GhostlyController by lazy { GhostlyController(platform, AndroidVpn) }

    override fun onCreate() {
        // Первым делом: всё, что ниже, тоже может уронить процесс.
        CrashReporter.install(this)
        super.onCreate()
        instance = this
        LoopbackAuthenticator.install()
        AndroidVpn.init(this)
        platform.preloadSounds()
        // Blocks the main thread until strings for the saved language are loaded, so the watchers
        // started below see them.
        runBlocking { L10n.load(controller.settings.value.language) }
        GhostlyWidget.watch(this)
        NotificationActions.watchFailures(this)
    }

    companion object {
        /**
         * Assigned in onCreate, and reading it earlier throws.
         */
        lateinit var instance: GhostlyApplication
            private set
    }
}
