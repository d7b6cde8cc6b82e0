/*
 * Settings: language, accent, sounds, motion, dancing, auto-connect, the split-tunnel programs,
 * the advanced page (connection rules and a reset that asks twice) and the support report.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.AppEntry
import app.ghostly.i18n.tr
import app.ghostly.ui.Tab
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.plate
import app.ghostly.ui.tabSky
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.SITE_URL
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlin.math.roundToInt
import app.ghostly.ui.screens.SettingsScreenComposableSingletons as S

/** Custom accents the accent row steps through; 0 is the preset's own colour. */
private val ACCENTS = listOf(0L, 0xFF7AA2FF, 0xFFFF7A90, 0xFFFFC24D)

/**
 * One screen with three pages chosen by page: "" is the main list, "split" the program list, and
 * any other value the advanced page. Every change goes through updateSettings with a copy of the
 * current settings.
 */
@Composable
fun SettingsScreen(controller: GhostlyController, values: PaddingValues) {
    val st by controller.settings.collectAsState()
    var page by remember { mutableStateOf("") }
    val set = controller::updateSettings
    val clipboard = LocalClipboardManager.current
    val profiles by controller.profiles.collectAsState()
    val nav = LocalSubscriptionNav.current
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = values.calculateTopPadding(), bottom = values.calculateBottomPadding())) {
        item {
            // Off the main page the title becomes a back link, and only then is it clickable,
            // returning to the main list.
            Text(
                if (page == "") Tab.SETTINGS.title else tr("← Назад"),
                Modifier.fillMaxWidth().tabSky(Tab.SETTINGS).clickable(enabled = page != "") { page = "" }.padding(bottom = 12.dp),
                color = Ghost.colors.textBright, style = MaterialTheme.typography.headlineMedium,
            )
        }
        when (page) {
            "" -> {
                // Any language other than "ru" shows as English and switches to "ru".
                row(tr("Язык"), if (st.language == "ru") "Русский" else "English", S.languageChevron) { set { it.copy(language = if (it.language == "ru") "en" else "ru") } }
                // Shows the preset name for 0, otherwise the low 24 bits as hex: 0xFF7AA2FF shows
                // "#7AA2FF".
                row(tr("Акцент"), if (st.customAccent == 0L) tr("Страж") else "#%06X".format(st.customAccent and 0xFFFFFF), S.accentChevron) {
                    // Steps to the next accent and wraps: 0xFFFFC24D at index 3 goes to 4 % 4 = 0,
                    // the preset. A value not in ACCENTS gives index -1, so it also returns to 0.
                    set { it.copy(customAccent = ACCENTS[(ACCENTS.indexOf(it.customAccent) + 1) % ACCENTS.size]) }
                }
                toggle(tr("Цвет системы"), st.monet) { v -> set { it.copy(monet = v) } }
                toggle(tr("Цвет обоев"), st.wallpaperAccent) { v -> set { it.copy(wallpaperAccent = v) } }
                toggle(tr("Звуки"), st.sounds) { v -> set { it.copy(sounds = v) } }
                row(tr("Громкость"), "${(st.soundVolume * 100).roundToInt()}%", S.volumeChevron) {
                    // Steps up by 0.2 and wraps once at 0.95 or above: 0.2, 0.4, 0.6, 0.8, 1.0,
                    // then back to 0.2.
                    set { it.copy(soundVolume = if (it.soundVolume >= 0.95f) 0.2f else it.soundVolume + 0.2f) }
                }
                toggle(tr("Меньше движения"), st.reduceMotion) { v -> set { it.copy(reduceMotion = v) } }
                toggle(tr("Танцевать под музыку"), st.danceMusic) { v -> set { it.copy(danceMusic = v) } }
                toggle(tr("Подключаться при запуске"), st.autoConnect) { v -> set { it.copy(autoConnect = v) } }
                // The count shown is of splitApps only, not of every added program.
                row(tr("Программы мимо VPN"), (st.splitApps.size).toString(), S.splitAppsChevron) { page = "split" }
                row(tr("Дополнительно"), null, S.advancedChevron) { page = "advanced" }
                // One row per subscription, opening that profile through the subscription
                // navigation.
                for (p in profiles) row(p.name, tr("Серверов: {0}", p.servers.size), S.profileChevron) { nav.open(p.id) }
                row(tr("Добавить подписку"), null, S.addSubscriptionChevron) { nav.add() }
                row(tr("Кабинет"), null, S.cabinetChevron) { controller.openAccount(null) }
                row(tr("Поддержка"), null, S.supportChevron) { controller.platform.openUrl("$SITE_URL/support") }
                row(tr("Скопировать отчёт для поддержки"), null, S.supportReportChevron) { clipboard.setText(AnnotatedString(controller.supportReport())) }
                // The version row has no action.
                row(tr("Версия"), controller.platform.appVersion, S.versionNoTrailing) {}
            }
            "split" -> splitPage(controller, st)
            else -> item { AdvancedPage(controller, st) }
        }
        // The bottom gap follows whichever page is shown.
        item(content = S.bottomGap)
    }
}

/** The programs the user added: each one routed past the tunnel or not, or removed. */
private fun LazyListScope.splitPage(controller: GhostlyController, st: AppSettings) {
    // Custom paths come first, then split paths. Each label is the last segment of its path.
    val apps = (st.customAppPaths + st.splitApps).map { AppEntry(it, File(it).name) }
    for (app in apps) item(key = app.packageName) {
        // The row and its switch send the same update.
        SettingRow(app.label, app.packageName, onClick = { controller.updateSettings(SplitAppToggle(app)) }) {
            // On when the path is in splitApps.
            Switch(app.packageName in st.splitApps, { controller.updateSettings(SplitAppToggle(app)) })
            TextButton({ controller.updateSettings(RemoveAppSettings(app)) }) { Text(tr("Убрать")) }
        }
    }
    item { AddProgram(controller) }
}

@Composable
private fun AddProgram(controller: GhostlyController) {
    var path by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // Until Add is tapped the item is a plain row, and the tap switches it to the form.
    if (!adding) return SettingRow(tr("Добавить программу"), null, { adding = true }, S.addProgramChevron)
    OutlinedTextField(path, { path = it }, Modifier.fillMaxWidth(), label = S.exePathLabel, supportingText = S.exePathHint, singleLine = true)
    Row {
        TextButton({
            // Only an existing regular file is added. It goes into both lists, so its switch
            // starts on.
            val f = File(path.trim())
            if (f.isFile) controller.updateSettings { it.copy(customAppPaths = it.customAppPaths + f.path, splitApps = it.splitApps + f.path) }
            // The form closes and clears whether or not the path was accepted.
            adding = false; path = ""
        }, content = S.addText)
        TextButton({ adding = false; path = "" }, content = S.cancelText)
        // The desktop can also pick it in its file dialog.
        if (controller.platform.isDesktop) TextButton({
            // AWT's FileDialog is modal, so this blocks until it closes. A cancelled dialog leaves
            // the field as it was, and the picked path still needs Add.
            FileDialog(null as Frame?).apply { isVisible = true }.files.firstOrNull()?.let { path = it.path }
        }, content = S.pickFileText)
    }
}

/** Connection rules, and a reset of every setting that takes a second tap within 4 seconds. */
@Composable
private fun AdvancedPage(controller: GhostlyController, st: AppSettings) {
    val armed = remember { mutableStateOf(false) }
    // Restarts with the state each time armed changes.
    LaunchedEffect(armed.value) { advancedPageArmedReset(armed) }
    val set = controller::updateSettings
    ToggleRow(tr("Переподключаться при обрыве"), st.autoReconnect) { v -> set { it.copy(autoReconnect = v) } }
    ToggleRow(tr("Переходить на другой сервер"), st.autoFailover) { v -> set { it.copy(autoFailover = v) } }
    ToggleRow(tr("Умная проверка связи"), st.smartGuard) { v -> set { it.copy(smartGuard = v) } }
    ToggleRow(tr("Обновлять подписки"), st.autoUpdateSubs) { v -> set { it.copy(autoUpdateSubs = v) } }
    ToggleRow(tr("Ставить обновления сами"), st.autoInstallUpdates) { v -> set { it.copy(autoInstallUpdates = v) } }
    SettingRow(tr("Ядро"), st.core, {}, S.coreNoTrailing)
    // Desktop only. Any mode other than "tun" shows as proxy and becomes "tun" on a tap.
    if (controller.platform.isDesktop) SettingRow(tr("Режим"), if (st.desktopMode == "tun") "TUN" else tr("Прокси"), { set { it.copy(desktopMode = if (it.desktopMode == "tun") "proxy" else "tun") } }, S.modeChevron)
    // The first tap arms the reset and changes the label. The second replaces every setting with
    // AppSettings() defaults and disarms.
    SettingRow(if (armed.value) tr("Нажмите ещё раз, чтобы сбросить") else tr("Сбросить настройки"), null, {
        if (armed.value) { set { AppSettings() }; armed.value = false } else armed.value = true
    }, S.resetNoTrailing)
}

/**
 * trailing comes before onClick so each call site can pass the action as a trailing lambda.
 */
private fun LazyListScope.row(title: String, value: String?, trailing: @Composable RowScope.() -> Unit, onClick: () -> Unit) =
    item { SettingRow(title, value, onClick, trailing) }

private fun LazyListScope.toggle(title: String, on: Boolean, change: (Boolean) -> Unit) = item { ToggleRow(title, on, change) }

/**
 * A tap anywhere on the row flips the value; the switch reports its new value itself.
 */
@Composable
private fun ToggleRow(title: String, on: Boolean, change: (Boolean) -> Unit) =
    SettingRow(title, null, { change(!on) }) { Switch(on, change) }

/**
 * The clip comes before the plate and the click, so both the background and the ripple stay inside
 * the rounded tile; the inner padding sits inside the clickable area.
 */
@Composable
private fun SettingRow(title: String, value: String?, onClick: () -> Unit, trailing: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(Radius.tile)).plate(RoundedCornerShape(Radius.tile), false)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Ghost.colors.ink, style = Ghost.type.body)
        if (value != null) Text(value, Modifier.padding(horizontal = 8.dp), color = Ghost.colors.textMuted, style = Ghost.type.body)
        trailing()
    }
}
