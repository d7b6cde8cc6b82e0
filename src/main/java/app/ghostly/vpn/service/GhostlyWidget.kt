/*
 * The home-screen widget: the VPN's state in words; a tap opens the app. watch keeps every placed
 * widget in step with the controller's state.
 */
package app.ghostly.vpn.service

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import app.ghostly.vpn.GhostlyApplication
import app.ghostly.vpn.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GhostlyWidget : AppWidgetProvider() {
    /**
     * Redraws from the controller's current state value instead of waiting for the next emission,
     * so a newly placed widget shows the state at once; it uses the same view builder as watch.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        manager.updateAppWidget(ids, views(context, GhostlyApplication.instance.controller.state.value))

    companion object {
        // Collects the controller's state on a scope that nothing here cancels. For each state it
        // asks for this provider's widget ids afresh, so widgets placed after watch started are
        // included; an empty id array updates nothing.
        fun watch(app: GhostlyApplication) {
            CoroutineScope(Dispatchers.Default).launch {
                app.controller.state.collect { state ->
                    val manager = AppWidgetManager.getInstance(app)
                    manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(app, GhostlyWidget::class.java)), views(app, state))
                }
            }
        }

        // Connected and Failed match by type and Connecting as a single object; every other state,
        // Idle among them, falls to the last branch.
        fun text(state: VpnState): String = when (state) {
            is VpnState.Connected -> tr("Подключено")
            VpnState.Connecting -> tr("Подключаюсь…")
            is VpnState.Failed -> tr("Не удалось подключиться")
            else -> tr("Не подключено")
        }

        // Built on the platform's single-line list item layout, so the text view is also the tap
        // target. With request code 0 and the same explicit intent, each build yields an
        // equivalent PendingIntent for MainActivity.
        private fun views(context: Context, state: VpnState) =
            RemoteViews(context.packageName, android.R.layout.simple_list_item_1).apply {
                setTextViewText(android.R.id.text1, text(state))
                setOnClickPendingIntent(
                    android.R.id.text1,
                    PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE),
                )
            }
    }
}
