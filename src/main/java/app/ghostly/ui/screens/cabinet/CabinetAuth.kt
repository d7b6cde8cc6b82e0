/*
 * Renders the signed-out cabinet screen as one vertical stack whose sections depend on three
 * inputs: whether the controller returns a Ghostly profile, the cabinet's pairWait flow, and the
 * anon offer carried by the SignedOut state. The cabinet's busy flow holds a tag for the running
 * action, or null when idle. Buttons compare it with "auto" or "trial" to swap in progress text,
 * and they are disabled while it is non-null. Actions either call the cabinet directly, call
 * trial() inside a coroutine, or pass a CabSheet to the caller's open callback.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetUi
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch

/** Signed-out cabinet: sign-in with this device's subscription, bot pairing
 * confirmation and, without a profile, a trial/tariff offer. */
@Composable
fun SignInBody(controller: GhostlyController, u: CabinetUi.SignedOut, open: (CabSheet) -> Unit) {
    val cabinet = controller.cabinet
    // Because label and enabled state both come from this one value, starting sign-in or the trial
    // blocks the other button until busy returns to null.
    val busy by cabinet.busy.collectAsState()
    // Non-null only while a bot pairing is pending. Its code is both displayed and embedded in the
    // bot link below.
    val pw by cabinet.pairWait.collectAsState()
    val scope = rememberCoroutineScope()
    // A Ghostly profile on this device enables sign-in with its subscription.
    val hasProfile = controller.ghostlyProfile() != null
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (hasProfile) tr("Ваш аккаунт Страж") else tr("Страж без браузера"),
            style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (hasProfile) tr("Продление, баланс, устройства и трафик прямо в приложении")
            else tr("Оформите подписку — она сразу появится в приложении, и VPN подключится сам"),
            modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
    // When reasonText returns null for this why/bot pair, neither the spacer nor the note is
    // emitted, so the layout has no empty gap.
    Cabinet.reasonText(u.why, u.bot)?.let {
        Spacer(Modifier.height(16.dp))
        Note(it, Tone.ACCENT, icon = Icons.Rounded.Info)
    }
    Spacer(Modifier.height(18.dp))
    if (hasProfile) {
        // Sign in with this device's subscription.
        AccentButton(
            
                if (busy == "auto") tr("Проверяю подписку…") else tr("Войти с подпиской этого устройства"),
            onClick = remember(controller, cabinet) { {
                controller.haptic()
                // Called directly rather than through scope.launch, unlike trial() further down.
                // Progress is reported only through the busy flow.
                cabinet.signInWithSubscription()
            } }, modifier = Modifier.fillMaxWidth(), leading = Icons.Rounded.VpnKey, enabled = busy == null,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            tr("Вход работает на устройстве, где подписку добавили первой. На остальных вход подтверждает владелец в Telegram-боте"),
            modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
        )
    }
    // A delegated property cannot be smart-cast, so the value is copied into a local before the
    // null check to make pair.code accessible.
    val pair = pw
    if (pair != null) {
        Spacer(Modifier.height(20.dp))
        Text(
            tr("Подтвердите вход на этом устройстве"), style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            tr("Откройте бота и подтвердите, что это ваше устройство. Код подтверждения:"),
            modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(pair.code, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // Keyed on pair, so a new pairing code produces a new lambda that opens the link for that
        // code rather than a stale one.
        AccentButton(tr("Открыть бота"), onClick = remember(controller, pair) {
            {
                controller.haptic()
                controller.platform.openUrl(Cabinet.pairBotUrl(pair.code))
            }
        }, modifier = Modifier.fillMaxWidth(), leading = Icons.Rounded.Send)
        Spacer(Modifier.height(10.dp))
        Text(
            tr("Ждём подтверждения в боте…"), modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // Cancel is not gated by busy, so a pending pairing can be abandoned at any time.
        SoftButton(
            tr("Отмена"),
            onClick = remember(cabinet) { { cabinet.cancelPair() } },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Without a profile, offer a free trial or a tariff.
    val anon = u.anon
    // The offer appears only when there is no device profile and the state carries anon data. If
    // either condition fails, the whole section, including the closing note, is skipped.
    if (!hasProfile && anon != null) {
        Spacer(Modifier.height(24.dp))
        Text(
            tr("Ещё нет подписки?"), modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The trial button depends on anon.trial, while the tariff button below is always
            // shown inside this section.
            if (anon.trial) {
                AccentButton(
                    
                        if (busy == "trial") tr("Включаю…") else tr("1 день бесплатно"),
                    onClick = remember(scope, cabinet) { {
                        // The scope comes from rememberCoroutineScope, so the trial request is
                        // cancelled if this composable leaves composition before it completes.
                        scope.launch {
                            cabinet.trial()
                        }
                    } }, modifier = Modifier.fillMaxWidth(), leading = Icons.Rounded.Redeem,
                    enabled = busy == null,
                )
            }
            SoftButton(
                tr("Выбрать тариф"),
                onClick = remember(open) { { open(CabSheet.Renew(null)) } }, modifier = Modifier.fillMaxWidth(),
                leading = Icons.Rounded.CalendarMonth, tint = Ghost.colors.accent,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Shown under both buttons whether or not a trial is offered.
        Text(
            tr("Аккаунт — это ваш Telegram: подписки и баланс здесь общие с ботом"),
            modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.bodySmall,
        )
    }
}
