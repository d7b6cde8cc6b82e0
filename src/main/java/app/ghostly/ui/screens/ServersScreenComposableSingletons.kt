/*
 * Holds ready-made Compose content for the servers screen: two group headers and a spacer for use
 * as lazy-list items, plus text labels and icons for slots that take composable content. Each is
 * an object property, so its lambda is created once and can be passed on every recomposition
 * without being rebuilt. Every label goes through tr before it is shown, and every icon gets a
 * null description.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.NetworkPing
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon

// Stateless composable lambdas shared by the servers screen.
internal object ServersScreenComposableSingletons {

    /**
     * Header for the favourites group; unlike the next header, it has no item animation modifier.
     */
    val favoritesHeader: @Composable LazyItemScope.() -> Unit =
        { GroupLabel(tr("Избранное"), Icons.Rounded.Star) }

    /**
     * Modifier.animateItem is reachable because this lambda runs in LazyItemScope, so this header
     * animates when its place in the list changes.
     */
    val reservesHeader: @Composable LazyItemScope.() -> Unit =
        { GroupLabel(tr("Публичные резервы"), Icons.Rounded.WarningAmber, modifier = Modifier.animateItem()) }

    /**
     * Fixed 24 dp vertical gap used as a list item.
     */
    val bottomGap: @Composable LazyItemScope.() -> Unit =
        { Spacer(modifier = Modifier.height(24.dp)) }

    val aboutSubscriptionText: @Composable () -> Unit =
        { Text(tr("О подписке")) }

    /**
     * With a null content description, accessibility services skip this icon, so the text beside
     * it carries the meaning.
     */
    val aboutSubscriptionIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.Info, null) }

    val pingAllIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.NetworkPing, null) }

    val pingAllText: @Composable () -> Unit =
        { Text(tr("Проверить пинг")) }

    val cabinetText: @Composable () -> Unit =
        { Text(tr("Кабинет подписки")) }

    val cabinetIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.Public, null) }

    val supportText: @Composable () -> Unit =
        { Text(tr("Поддержка")) }

    val supportIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.SupportAgent, null) }

    val copyLinkIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.ContentCopy, null) }

    val copyLinkText: @Composable () -> Unit =
        { Text(tr("Скопировать ссылку")) }

    /**
     * Same text and icons as the ping and copy entries above, kept as separate values.
     */
    val pingServerText: @Composable () -> Unit =
        { Text(tr("Проверить пинг")) }

    val pingServerIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.NetworkPing, null) }

    val copyServerLinkIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.ContentCopy, null) }
}
