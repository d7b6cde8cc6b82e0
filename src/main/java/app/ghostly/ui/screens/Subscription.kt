/*
 * One subscription's page: its name, link, servers and last update, with a refresh; and the
 * navigation that the screens use to open it or the add sheet.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/** Opens a subscription's page by its profile id ([open]) and the add sheet ([add]). */
class SubscriptionNav(val open: (String) -> Unit, val add: () -> Unit)

/**
 * The default callbacks do nothing, so a screen composed without a provider gets navigation that
 * is silently ignored rather than a crash.
 */
val LocalSubscriptionNav = compositionLocalOf { SubscriptionNav({}, {}) }

@Composable
fun SubscriptionPage(controller: GhostlyController, subscriptionId: String, add: () -> Unit, close: () -> Unit) {
    // Collected as state, so the page recomposes whenever the controller's profile list changes.
    // This is how a refresh shows its new server count and update time.
    val profiles by controller.profiles.collectAsState()
    // Tied to this page's composition: a refresh still running when the page leaves is cancelled
    // with it.
    val scope = rememberCoroutineScope()
    // When no profile has this id, for instance after it was removed, the page returns early and
    // draws nothing.
    val p = profiles.firstOrNull { it.id == subscriptionId } ?: return
    val c = Ghost.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(p.name, color = c.textBright, style = MaterialTheme.typography.headlineSmall)
        p.url?.let { Text(it, color = c.textMuted, style = Ghost.type.mono) }
        Text(tr("Серверов: {0}", p.servers.size), color = c.ink, style = Ghost.type.body)
        // An updatedAt of 0 or less counts as never updated and hides the line. Otherwise the
        // millisecond value is formatted in the device locale's default date and time style.
        if (p.updatedAt > 0) Text(tr("Обновлено {0}", DateFormat.getDateTimeInstance().format(Date(p.updatedAt))), color = c.ink2, style = Ghost.type.body)
        p.block?.let { Note(tr("Подписка заблокирована: {0}", it), Tone.WARN) }
        // Only a profile with a link can be refreshed. The button calls refreshAll, so every
        // profile is refreshed, not just this one.
        if (p.url != null) AccentButton(tr("Обновить"), { scope.launch { controller.refreshAll() } }, Modifier.fillMaxWidth(), leading = Icons.Rounded.Refresh)
        // Closes this page first and then opens the add sheet, so the two are never shown
        // together.
        SoftButton(tr("Добавить"), { close(); add() }, Modifier.fillMaxWidth(), leading = Icons.Rounded.Add)
        SoftButton(tr("Закрыть"), close, Modifier.fillMaxWidth())
    }
}
