/*
 * A failed connection as a notification with a "try again" action; the action comes back here and
 * connects again. watchFailures posts it on each failure and takes it away once connected.
 */
package app.ghostly.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import app.ghostly.vpn.GhostlyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Has no reference to the controller of its own, so a retry goes through the application-wide
 * instance.
 */
class NotificationActions : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any broadcast whose action is not RETRY is ignored.
        if (intent.action == RETRY) GhostlyApplication.instance.controller.connect()
    }

    companion object {
        const val RETRY = "app.ghostly.vpn.RETRY"
        /**
         * notify and cancel share this one id, so a new failure replaces the shown notification
         * instead of adding another.
         */
        const val ID = 7

        fun watchFailures(app: GhostlyApplication) {
            val manager = app.getSystemService(NotificationManager::class.java)!!
            // The "vpn" channel must exist before failure posts on it; the name is translated
            // once, at the moment of the call.
            manager.createNotificationChannel(NotificationChannel("vpn", tr("Подключение"), NotificationManager.IMPORTANCE_DEFAULT))
            CoroutineScope(Dispatchers.Default).launch {
                // States other than Failed and Connected leave the notification as it is, so it
                // stays through Connecting until a connection succeeds.
                app.controller.state.collect { state ->
                    when (state) {
                        is VpnState.Failed -> manager.notify(ID, failure(app, state.message))
                        is VpnState.Connected -> manager.cancel(ID)
                        else -> Unit
                    }
                }
            }
        }

        private fun failure(app: Context, message: String): Notification {
            // Explicit intent to this receiver carrying RETRY, so onReceive is where the action
            // lands.
            val retry = PendingIntent.getBroadcast(
                app, 0, Intent(app, NotificationActions::class.java).setAction(RETRY), PendingIntent.FLAG_IMMUTABLE,
            )
            // The title is fixed, the text is the failure's message, and the retry action carries
            // no icon.
            return Notification.Builder(app, "vpn")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(tr("Не удалось подключиться"))
                .setContentText(message)
                .addAction(Notification.Action.Builder(null, tr("Повторить"), retry).build())
                .build()
        }
    }
}
