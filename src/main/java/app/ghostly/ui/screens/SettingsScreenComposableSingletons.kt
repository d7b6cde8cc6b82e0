/*
 * Supplies ready-made composable lambdas for settings screen slots. Each is a val of a single
 * object, so every caller gets the same lambda instance instead of building a new one on each
 * call. Most are RowScope trailing content that draws Chevron, a few leave the row empty, one adds
 * vertical space to a lazy list, and the rest show Russian text passed through tr.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.i18n.tr

/**
 * Internal, so only this module can reach these vals; editing a body changes every caller that
 * passes that val.
 */
internal object SettingsScreenComposableSingletons {
  /**
   * Has a RowScope receiver, so Chevron is placed inside whatever Row the caller supplies.
   */
  internal val languageChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val accentChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val splitAppsChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val advancedChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val supportReportChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val volumeChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val profileChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val addSubscriptionChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val cabinetChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val supportChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  // Row without trailing content
  internal val coreNoTrailing: @Composable RowScope.() -> Unit =
      @Composable {}

  internal val addProgramChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg2108083064: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg344057935: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  // Row without trailing content
  internal val versionNoTrailing: @Composable RowScope.() -> Unit =
      @Composable {}

  /**
   * Has a LazyItemScope receiver rather than RowScope, so it acts as a whole lazy-list item: a
   * fixed 24 dp gap.
   */
  internal val bottomGap: @Composable LazyItemScope.() -> Unit =
      @Composable { Spacer(Modifier.height(24.dp)) }

  /**
   * The Russian literal is the argument tr receives, so editing it changes what tr is asked for.
   */
  internal val addText: @Composable RowScope.() -> Unit =
      @Composable { Text(tr("Добавить")) }

  internal val cancelText: @Composable RowScope.() -> Unit =
      @Composable { Text(tr("Отмена")) }

  /**
   * Has no receiver, unlike the row slots, so it fits a slot that takes plain content, such as a
   * text field's hint.
   */
  internal val exePathHint: @Composable () -> Unit =
      @Composable {
        Text(tr("Укажи полный путь к существующему файлу .exe."))
      }

  /**
   * Same receiverless shape as the hint above, used as the caption for the .exe path.
   */
  internal val exePathLabel: @Composable () -> Unit =
      @Composable {
        Text(tr("Путь к файлу .exe"))
      }

  internal val pickFileText: @Composable RowScope.() -> Unit =
      @Composable { Text(tr("Выбрать файл")) }

  /**
   * More trailing-chevron slots; the bodies match, but each val is separate, so one can change
   * without affecting the others.
   */
  internal val modeChevron: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  // Row without trailing content
  internal val resetNoTrailing: @Composable RowScope.() -> Unit =
      @Composable {}

  internal val lambda_1995920567: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg1013984200: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_574933723: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_271078329: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_1556140858: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg1582942514: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_1144267283: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }
}
