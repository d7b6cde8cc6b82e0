/*
 * The VPN on Android: GhostlyVpnService holds the system's VPN interface while the tunnel is up,
 * and the tunnel core runs as on the desktop (the stand-in in stubs/xray), so Connected and Failed
 * come from a real try.
 */
package app.ghostly.vpn.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.Vpn
import app.ghostly.desktop.DesktopVpn

object AndroidVpn : Vpn by DesktopVpn {
    private lateinit var context: Context
    internal var settings = AppSettings()

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    override fun start(server: Server, settings: AppSettings) {
        this.settings = settings
        context.startService(Intent(context, GhostlyVpnService::class.java))
        DesktopVpn.start(server, settings)
    }

    override fun stop() {
        DesktopVpn.stop()
        context.stopService(Intent(context, GhostlyVpnService::class.java))
    }
}

/** Holds the VPN interface: every app's traffic but the split-tunnel ones goes into it. */
class GhostlyVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        tun?.close()
        tun = Builder().setSession("Страж").addAddress("10.111.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
            .apply { AndroidVpn.settings.splitApps.forEach { runCatching { addDisallowedApplication(it) } } }
            .establish()
        return START_STICKY
    }

    override fun onDestroy() {
        tun?.close()
        tun = null
        super.onDestroy()
    }
}
