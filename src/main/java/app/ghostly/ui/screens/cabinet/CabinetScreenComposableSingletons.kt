/*
 * Holds fixed composable content as values created once, so callers can pass the same instance on
 * every recomposition. The content is of three kinds: text labels resolved through tr, decorative
 * rounded Material icons, and right-pointing chevrons tinted with Ghost.colors.ink3. Each label
 * lambda is followed by its matching icon lambda. The six RowScope entries draw the same chevron
 * and can only be invoked with a Row receiver.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.runtime.Composable

import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.theme.Ghost

// Shared composable lambdas used by the cabinet screen's menu items and setting rows.
object CabinetScreenComposableSingletons {
  /**
   * The Russian literal is the key handed to tr; the text shown is whatever tr returns for it.
   */
  internal val copyLinkText: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      text = tr("Скопировать ссылку"),
    )
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services read only
   * the paired label.
   */
  internal val copyLinkIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = null)
  }

  internal val copyBackupLinkText: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      text = tr("Запасная ссылка"),
    )
  }

  /**
   * This is the same copy icon as copyLinkIcon, kept as a separate value for the label in
   * copyBackupLinkText.
   */
  internal val copyBackupLinkIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = null)
  }

  internal val transferText: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      text = tr("Передать другому"),
    )
  }

  internal val transferIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.SwapHoriz, contentDescription = null)
  }

  internal val subscriptionPageText: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      text = tr("Страница подписки"),
    )
  }

  internal val subscriptionPageIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Language, contentDescription = null)
  }

  /**
   * The auto-mirrored arrow flips direction in right-to-left layouts. The RowScope receiver means
   * it must be called from a row's trailing slot.
   */
  internal val renewChevron: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = Ghost.colors.ink3,
    )
  }

  internal val buyTrafficChevron: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = Ghost.colors.ink3,
    )
  }

  internal val devicesChevron: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = Ghost.colors.ink3,
    )
  }

  internal val freezeChevron: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = Ghost.colors.ink3,
    )
  }

  internal val `lambda$1232349802`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = Ghost.colors.ink3,
    )
  }

  /**
   * This is the last of six identical chevron lambdas. Each is its own instance, so changing one
   * leaves the others as they are.
   */
  internal val `lambda$-590837461`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = Ghost.colors.ink3,
    )
  }
}
