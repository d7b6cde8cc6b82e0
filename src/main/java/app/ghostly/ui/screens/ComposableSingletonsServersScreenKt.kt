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
internal object `ComposableSingletons$ServersScreenKt` {

    /**
     * Header for the favourites group; unlike the next header, it has no item animation modifier.
     */
    val `lambda$_254676448`: @Composable LazyItemScope.() -> Unit =
        { GroupLabel(tr("Избранное"), Icons.Rounded.Star) }

    /**
     * Modifier.animateItem is reachable because this lambda runs in LazyItemScope, so this header
     * animates when its place in the list changes.
     */
    val `lambda$_2099380332`: @Composable LazyItemScope.() -> Unit =
        { GroupLabel(tr("Публичные резервы"), Icons.Rounded.WarningAmber, modifier = Modifier.animateItem()) }

    /**
     * Fixed 24 dp vertical gap used as a list item.
     */
    val `lambda$569538819`: @Composable LazyItemScope.() -> Unit =
        { Spacer(modifier = Modifier.height(24.dp)) }

    val `lambda$2114051364`: @Composable () -> Unit =
        { Text(tr("О подписке")) }

    /**
     * With a null content description, accessibility services skip this icon, so the text beside
     * it carries the meaning.
     */
    val `lambda$1477172353`: @Composable () -> Unit =
        { Icon(Icons.Rounded.Info, null) }

    val `lambda$1500845162`: @Composable () -> Unit =
        { Icon(Icons.Rounded.NetworkPing, null) }

    val `lambda$_638748595`: @Composable () -> Unit =
        { Text(tr("Проверить пинг")) }

    val `lambda$1643288066`: @Composable () -> Unit =
        { Text(tr("Кабинет подписки")) }

    val `lambda$447149765`: @Composable () -> Unit =
        { Icon(Icons.Rounded.Public, null) }

    val `lambda$_2070711893`: @Composable () -> Unit =
        { Text(tr("Поддержка")) }

    val `lambda$_508383826`: @Composable () -> Unit =
        { Icon(Icons.Rounded.SupportAgent, null) }

    val `lambda$692757517`: @Composable () -> Unit =
        { Icon(Icons.Rounded.ContentCopy, null) }

    val `lambda$_869570550`: @Composable () -> Unit =
        { Text(tr("Скопировать ссылку")) }

    /**
     * Same text and icons as the ping and copy entries above, kept as separate values.
     */
    val `lambda$1085159984`: @Composable () -> Unit =
        { Text(tr("Проверить пинг")) }

    val `lambda$1688885875`: @Composable () -> Unit =
        { Icon(Icons.Rounded.NetworkPing, null) }

    val `lambda$399153327`: @Composable () -> Unit =
        { Icon(Icons.Rounded.ContentCopy, null) }
}
