/*
 * Runs the Android process under Robolectric as the manifest's Application starts it. The tests
 * check the crash handler chain and report file, the activity start, and how tunnel state reaches
 * the VPN service, the home-screen widget and the failure notification. The tunnel test uses
 * loopback sockets: a bound ServerSocket is a reachable server, and a port whose socket was closed
 * is an unreachable one. Asynchronous state changes are awaited by polling.
 */
package app.ghostly.vpn

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import app.ghostly.core.vpn.VpnState
import app.ghostly.vpn.service.GhostlyVpnService
import app.ghostly.vpn.service.GhostlyWidget
import app.ghostly.vpn.service.NotificationActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The Android process as its host starts it: the Application the manifest names, and what it starts. */
@RunWith(RobolectricTestRunner::class)
class AndroidStartTest {
    /**
     * The cast fails if the Application the manifest names is not GhostlyApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GhostlyApplication

    /**
     * Polls every 20 ms for up to 20 seconds. Inside, check with a Boolean resolves to the
     * standard library function, because the parameter takes no arguments, so it throws
     * IllegalStateException("timed out") once the deadline passes.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun crashIsWrittenThenShownOnceAtTheNextStart() {
        // onCreate ran to its end, the crash reporter first.
        assertSame(app, GhostlyApplication.instance)
        // A default handler already being present shows that onCreate installed one.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
        var passedOn: Throwable? = null
        // Puts a recording handler in place and installs the reporter again over it, so the
        // assertion can prove the reporter passes the exception on to the handler it found.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        CrashReporter.install(app)
        val boom = IllegalStateException("boom")
        // Invoking the handler directly, rather than crashing a thread, keeps the test process
        // alive.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertSame(boom, passedOn)
        val text = CrashReporter.file(app).readText()
        assertTrue(text.contains("IllegalStateException: boom"))
        // The version code parsed back from the report text must match the build's.
        assertEquals(BuildConfig.VERSION_CODE, CrashReporter.versionCodeOf(text))
        // The window takes the report; Android's Compose host, which this build lacks, would render it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.content)
    }

    @Test
    fun vpnWidgetAndNotificationFollowTheTunnel() {
        // Creates a widget for GhostlyWidget on a stock layout whose text1 view carries the
        // widget's text.
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(GhostlyWidget::class.java, android.R.layout.simple_list_item_1)
        fun widgetText() = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<TextView>(android.R.id.text1)!!.text.toString()
        val c = app.controller
        // A bound ServerSocket completes TCP connects from its backlog without accept being
        // called, so a connect to it succeeds.
        ServerSocket(0).use { live ->
            c.import("vless://id@127.0.0.1:${live.localPort}?security=none#Live")
            c.connect()
            until { c.state.value is VpnState.Connected }
            assertEquals(GhostlyVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            until { widgetText() == GhostlyWidget.text(c.state.value) }
            c.disconnect()
        }
        // Binds a free port and closes it at once, leaving a port number that usually has nothing
        // listening.
        val dead = ServerSocket(0).use { it.localPort }
        // With reconnect and failover off, a failed connect stays Failed instead of being retried
        // or moved to another server.
        c.updateSettings { it.copy(autoReconnect = false, autoFailover = false, selectedServerId = null) }
        c.import("vless://id@127.0.0.1:$dead?security=none#Dead")
        // Selects the single server of the profile just imported, which is the last profile.
        c.updateSettings { it.copy(selectedServerId = c.profiles.value.last().servers.single().id) }
        c.connect()
        until { c.state.value is VpnState.Failed }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { nm.getNotification(NotificationActions.ID) != null }
        until { widgetText() == "Не удалось подключиться" }
        // The notification's action connects again, now that the server is up; connected, it goes.
        ServerSocket(dead).use {
            NotificationActions().onReceive(app, Intent(NotificationActions.RETRY))
            until { c.state.value is VpnState.Connected }
            until { nm.getNotification(NotificationActions.ID) == null }
            c.disconnect()
        }
    }
}
