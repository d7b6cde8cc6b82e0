/*
 * The account cabinet: signed out it shows the sign-in (SignInBody); signed in, each subscription
 * with its links and purchases, and the sessions. Purchases and freezing open in a sheet below the
 * subscription (CabSheet).
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.CabinetUi
import app.ghostly.core.account.Freeze
import app.ghostly.core.account.FreezeResult
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.Tariff
import app.ghostly.core.model.POOL_REG
import app.ghostly.core.model.POOL_WL
import app.ghostly.i18n.tr
import app.ghostly.ui.SITE_URL
import app.ghostly.ui.Tab
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.plate
import app.ghostly.ui.tabSky
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch
import app.ghostly.ui.screens.cabinet.CabinetScreenComposableSingletons as S

/** What opens below a subscription. */
sealed interface CabSheet {
    /** A tariff; [sub] null buys a new subscription. */
    data class Renew(val sub: CabinetSub?) : CabSheet
    /**
     * Unlike Renew, the remaining sheets always act on an existing subscription, so their sub is
     * never null.
     */
    data class Gb(val sub: CabinetSub) : CabSheet
    data class Devices(val sub: CabinetSub) : CabSheet
    data class Freezing(val sub: CabinetSub) : CabSheet
}

/**
 * Keeps at most one open sheet in local state. Each card gets a setter that replaces it, and every
 * sheet's close sets it back to null. When wide is set, side padding grows from 16 to 32 dp; a
 * non-null onClose adds a close button to the header.
 */
@Composable
fun CabinetScreen(controller: GhostlyController, values: PaddingValues, wide: Boolean = false, onClose: (() -> Unit)? = null) {
    val cabinet = controller.cabinet
    val ui by cabinet.ui.collectAsState()
    val error by cabinet.error.collectAsState()
    var sheet by remember { mutableStateOf<CabSheet?>(null) }
    // Runs once each time the screen enters composition, so opening the cabinet reloads its state.
    // In this file, later reloads come only from FreezeBody's actions.
    LaunchedEffect(Unit) { cabinet.refresh() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(values).padding(horizontal = if (wide) 32.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth().tabSky(Tab.ACCOUNT), verticalAlignment = Alignment.CenterVertically) {
            Text(Tab.ACCOUNT.title, Modifier.weight(1f), color = Ghost.colors.textBright, style = MaterialTheme.typography.headlineMedium)
            if (onClose != null) SoftButton(tr("Закрыть"), onClose)
        }
        error?.let { Note(it, Tone.WARN) }
        when (val u = ui) {
            is CabinetUi.SignedOut -> {
                // The sign-in body gets a copy of the state whose why falls back to the
                // controller's accountReason when the state carries none. A sheet it opens is
                // drawn below it with no loaded subscription.
                SignInBody(controller, u.copy(why = u.why ?: controller.accountReason)) { sheet = it }
                sheet?.let { SheetBody(controller, it, null) { sheet = null } }
            }
            is CabinetUi.SignedIn -> {
                for (sub in u.subs) {
                    SubCard(controller, sub) { sheet = it }
                    // Matched by id, not by object, so a sheet stays under its card after a
                    // refresh replaces the CabinetSub. The freshly loaded sub is passed as fresh
                    // so the sheet sees updated flags such as frozen.
                    sheet?.takeIf { it.sub() == sub.id }?.let { SheetBody(controller, it, sub) { sheet = null } }
                }
                // With no subscriptions, the only way to buy is this button, which opens a tariff
                // sheet for a new subscription.
                if (u.subs.isEmpty()) AccentButton(tr("Выбрать тариф"), { sheet = CabSheet.Renew(null) }, Modifier.fillMaxWidth())
                // A sheet whose sub() is null (Renew with no subscription) has no card to sit
                // under, so it is drawn after the list.
                sheet?.takeIf { it.sub() == null }?.let { SheetBody(controller, it, null) { sheet = null } }
                Text(tr("Сессии"), color = Ghost.colors.textMuted, style = Ghost.type.label)
                // Joins the non-empty fields among kind, user agent and ip with a dot, then
                // appends a marker for the current session. For example, kind "phone" with an
                // empty ua and ip gives just "phone".
                for (s in u.sessions) Text(
                    listOf(s.kind, s.ua, s.ip).filter { it.isNotEmpty() }.joinToString(" · ") + if (s.current) tr(" (это устройство)") else "",
                    color = Ghost.colors.ink, style = Ghost.type.body,
                )
            }
        }
    }
}

/**
 * The subscription id a sheet belongs to; it is null only for Renew with no subscription.
 * CabinetScreen uses it to pick the card the sheet is drawn under.
 */
private fun CabSheet.sub(): String? = when (this) {
    is CabSheet.Renew -> sub?.id
    is CabSheet.Gb -> sub.id
    is CabSheet.Devices -> sub.id
    is CabSheet.Freezing -> sub.id
}

/**
 * One subscription's card: a header that opens a menu of link actions, then four rows that each
 * hand a new sheet to open.
 */
@Composable
private fun SubCard(controller: GhostlyController, sub: CabinetSub, open: (CabSheet) -> Unit) {
    var menu by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile)).plate(RoundedCornerShape(Radius.tile), true).padding(16.dp)) {
        Box {
            // Built from the id, an until part only when until is not empty, and a frozen marker.
            // The whole text is the tap target that opens the menu.
            Text(
                tr("Подписка {0}", sub.id) + (if (sub.until.isNotEmpty()) tr(" · до {0}", sub.until) else "") + if (sub.frozen) tr(" · заморожена") else "",
                Modifier.clickable { menu = true }, color = Ghost.colors.textBright, style = Ghost.type.body,
            )
            DropdownMenu(menu, { menu = false }) {
                // Every menu item closes the menu before acting; the two copy items put the main
                // or the backup link on the clipboard.
                DropdownMenuItem(S.copyLinkText, { menu = false; clipboard.setText(AnnotatedString(sub.url)) }, leadingIcon = S.copyLinkIcon)
                DropdownMenuItem(S.copyBackupLinkText, { menu = false; clipboard.setText(AnnotatedString(sub.backupUrl)) }, leadingIcon = S.copyBackupLinkIcon)
                DropdownMenuItem(S.transferText, { menu = false; controller.platform.openUrl("$SITE_URL/transfer/${sub.id}") }, leadingIcon = S.transferIcon)
                DropdownMenuItem(S.subscriptionPageText, { menu = false; controller.platform.openUrl("$SITE_URL/sub/${sub.id}") }, leadingIcon = S.subscriptionPageIcon)
            }
        }
        CabRow(tr("Продлить"), S.renewChevron) { open(CabSheet.Renew(sub)) }
        CabRow(tr("Докупить трафик"), S.buyTrafficChevron) { open(CabSheet.Gb(sub)) }
        CabRow(tr("Устройства: {0}", sub.devices), S.devicesChevron) { open(CabSheet.Devices(sub)) }
        // The label follows the frozen flag, but both cases open the same freezing sheet, which
        // then shows the matching action.
        CabRow(if (sub.frozen) tr("Разморозить") else tr("Заморозить"), S.freezeChevron) { open(CabSheet.Freezing(sub)) }
    }
}

@Composable
private fun CabRow(text: String, trailing: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    // The whole row is clickable, and the weighted text fills the width so the trailing content
    // sits at the right edge.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = Ghost.colors.ink, style = Ghost.type.body)
        trailing()
    }
}

/** The open sheet: a tariff, a GB or device purchase, or the freeze with its rules; [fresh] is its subscription as last loaded. */
@Composable
private fun SheetBody(controller: GhostlyController, sheet: CabSheet, fresh: CabinetSub?, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on the sheet, so opening a different sheet starts with no outcome left over from the
    // last purchase.
    val outcome = remember(sheet) { mutableStateOf<Outcome?>(null) }
    val cabinet = controller.cabinet
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile)).plate(RoundedCornerShape(Radius.tile), false).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (sheet) {
            is CabSheet.Renew -> {
                var tariffs by remember { mutableStateOf<List<Tariff>>(emptyList()) }
                // Loaded once when this sheet is composed. Any failure leaves the list empty, and
                // the sheet then shows no tariff buttons at all.
                LaunchedEffect(Unit) { tariffs = runCatching { cabinet.tariffs() }.getOrDefault(emptyList()) }
                // Each button renews sheet.sub with that tariff's id (a null sub buys a new
                // subscription) and stores the returned outcome for display below.
                for (t in tariffs) SoftButton("${t.title} · ${t.price}", { scope.launch { outcome.value = cabinet.renew(sheet.sub, t.id) } }, Modifier.fillMaxWidth())
            }
            is CabSheet.Gb -> {
                // Selections start at POOL_REG and 10 GB; the buttons mark the chosen pool and
                // amount with a tick.
                val pool = remember { mutableStateOf(POOL_REG) }
                val gb = remember { mutableIntStateOf(10) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (p in listOf(POOL_REG, POOL_WL)) SoftButton(p + if (pool.value == p) " ✓" else "", { pool.value = p })
                    for (n in listOf(10, 50, 100)) SoftButton("$n GB" + if (gb.intValue == n) " ✓" else "", { gb.intValue = n })
                }
                // The pool, amount and outcome are handed over as state holders, not as the values
                // they hold.
                AccentButton(tr("Купить {0} ГБ", gb.intValue), { scope.launch { buyGbAndClose(controller, sheet.sub, close, pool, gb, outcome) } }, Modifier.fillMaxWidth())
            }
            is CabSheet.Devices -> {
                // The pair's first value is the device count, 1 to 3; every choice here sets the
                // second to 0.
                val pack = remember { mutableStateOf(1 to 0) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (n in 1..3) SoftButton("+$n" + if (pack.value.first == n) " ✓" else "", { pack.value = n to 0 })
                }
                AccentButton(tr("Добавить устройства: {0}", pack.value.first), { scope.launch { buyDevicesAndClose(controller, sheet.sub, close, pack, outcome) } }, Modifier.fillMaxWidth())
            }
            is CabSheet.Freezing -> FreezeBody(controller, fresh ?: sheet.sub)
        }
        // Shown once a purchase returns. An ok outcome gets the good tone and any other the accent
        // tone, and a returned url adds a button that opens it through the platform.
        outcome.value?.let { out ->
            Note(out.message.orEmpty(), if (out.ok) Tone.GOOD else Tone.ACCENT)
            out.url?.let { url -> AccentButton(tr("Перейти к оплате"), { controller.platform.openUrl(url) }, Modifier.fillMaxWidth()) }
        }
        SoftButton(tr("Закрыть"), close, Modifier.fillMaxWidth())
    }
}

/**
 * Loads the freeze status for the subscription, then offers freeze or unfreeze according to
 * sub.frozen. A refusal shows its message and, if one is given, a link to the site.
 */
@Composable
private fun FreezeBody(controller: GhostlyController, sub: CabinetSub) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<FreezeResult?>(null) }
    // Keyed on the id only, so the status is fetched again for a different subscription, but not
    // when the same one reloads with a new frozen flag.
    LaunchedEffect(sub.id) { result = controller.cabinet.freeze(sub, Freeze.STATUS) }
    // Runs the action, shows its result, then reloads the cabinet so the card and fresh reflect
    // the new frozen state. The trailing Unit makes the lambda return Unit instead of the launched
    // Job.
    val act = { action: String -> scope.launch { result = controller.cabinet.freeze(sub, action); controller.cabinet.refresh() }; Unit }
    when (val r = result) {
        is FreezeResult.Done -> {
            // The rules are listed only while not frozen, taken from Freeze.rules applied to the
            // state in the result.
            if (!sub.frozen) for (line in Freeze.rules(r.state)) Text("• $line", color = Ghost.colors.ink2, style = Ghost.type.body)
            if (sub.frozen) AccentButton(tr("Разморозить"), { act(Freeze.UNFREEZE) }, Modifier.fillMaxWidth())
            else AccentButton(tr("Заморозить"), { act(Freeze.FREEZE) }, Modifier.fillMaxWidth())
        }
        is FreezeResult.Refused -> {
            Note(r.message, Tone.WARN)
            r.url?.let { SoftButton(tr("Открыть сайт"), { controller.platform.openUrl(it) }, Modifier.fillMaxWidth()) }
        }
        // Null until the first freeze call returns.
        null -> Text(tr("Загружаю…"), color = Ghost.colors.textMuted)
    }
}
