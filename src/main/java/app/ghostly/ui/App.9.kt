/*
 * Lays out the first-run onboarding screen as one centered, scrollable column whose top spacing is
 * derived from the available height. The clipboard import is handled here, while the other two
 * actions are handed back to the caller through onAdd and onBuy. All visible text goes through tr
 * before it is shown.
 */
package app.ghostly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Wordmark
import app.ghostly.ui.theme.Ghost

// Onboarding screen: hero area, wordmark, tagline and the three ways to get started.
@Composable
private fun Onboarding(controller: GhostlyController, onAdd: () -> Unit, onBuy: () -> Unit) {
    val c = Ghost.colors
    // maxHeight is measured before the status and navigation bar paddings, which are applied
    // inside the column, so the hero zone is based on the full height including the bars.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The hero zone is ~46% of the screen height, clamped to 230..440 dp; if the whole
        // column overflows a small screen it scrolls.
        val heroZone = (maxHeight * 0.46f).coerceIn(230.dp, 440.dp)
        // verticalScroll comes before the inset and horizontal paddings, so those paddings belong
        // to the scrolled content and move with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Space reserved for the hero area above the wordmark.
            Spacer(Modifier.height(heroZone * 0.94f))
            // Worked example: a height of 800 dp gives a 368 dp hero zone and a 345.92 dp spacer.
            // A height of 400 dp gives 184 dp, which is raised to 230 dp, so the spacer is 216.2
            // dp.
            Spacer(Modifier.height(30.dp))
            Wordmark(controller.platform.appVersion,
                style = MaterialTheme.typography.displayMedium,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            val s = tr(
                "Свободный интернет без тормозов.\nYouTube, Instagram, Telegram — как будто ничего и не блокировали.",
            )
            Text(s, style = MaterialTheme.typography.bodyLarge.copy(color = c.ink2),
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 360.dp))
            Spacer(Modifier.height(30.dp))
            // widthIn caps this button column at 380 dp and fillMaxWidth then takes all of it. On
            // narrow screens the buttons span the padded width, and on wide ones they stay 380 dp
            // wide, centered by the outer column.
            Column(modifier = Modifier.widthIn(max = 380.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start) {
                AccentButton(tr("Вставить ссылку из буфера"), {
                    // Haptic feedback fires before the import. A null clipboard read becomes an
                    // empty string, so import always receives non-null text.
                    controller.haptic(); controller.import(controller.platform.readClipboard().orEmpty())
                }, modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.ContentPaste)
                SoftButton(tr("Другие способы"), onClick = onAdd,
                    modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.QrCodeScanner)
                // Only this button passes a tint, set to the accent color.
                SoftButton(tr("Купить подписку"), onClick = onBuy,
                    modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.ShoppingBag, tint = c.accent)
            }
            Spacer(Modifier.height(20.dp))
            Text(tr("Подходит любая подписка VLESS / VMess / Trojan / Shadowsocks / Hysteria2 / WireGuard"),
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            // Trailing space below the footnote at the end of the scrollable content.
            Spacer(Modifier.height(24.dp))
        }
    }
}
