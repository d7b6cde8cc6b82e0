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
  internal val lambda_1244366506: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg1129107245: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_2128849650: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_1091839249: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg25630706: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg2083401032: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_790166036: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_170891159: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg1869783946: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_1956639900: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  // Row without trailing content
  internal val lambda_1484949639: @Composable RowScope.() -> Unit =
      @Composable {}

  internal val lambda_1193229688: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg2108083064: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  internal val lambda_neg344057935: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  // Row without trailing content
  internal val lambda_2104483113: @Composable RowScope.() -> Unit =
      @Composable {}

  /**
   * Has a LazyItemScope receiver rather than RowScope, so it acts as a whole lazy-list item: a
   * fixed 24 dp gap.
   */
  internal val lambda_1971509105: @Composable LazyItemScope.() -> Unit =
      @Composable { Spacer(Modifier.height(24.dp)) }

  /**
   * The Russian literal is the argument tr receives, so editing it changes what tr is asked for.
   */
  internal val lambda_834440848: @Composable RowScope.() -> Unit =
      @Composable { Text(tr("Добавить")) }

  internal val lambda_1696274450: @Composable RowScope.() -> Unit =
      @Composable { Text(tr("Отмена")) }

  /**
   * Has no receiver, unlike the row slots, so it fits a slot that takes plain content, such as a
   * text field's hint.
   */
  internal val lambda_neg834784238: @Composable () -> Unit =
      @Composable {
        Text(tr("Укажи полный путь к существующему файлу .exe."))
      }

  /**
   * Same receiverless shape as the hint above, used as the caption for the .exe path.
   */
  internal val lambda_1055364008: @Composable () -> Unit =
      @Composable {
        Text(tr("Путь к файлу .exe"))
      }

  internal val lambda_neg1506363829: @Composable RowScope.() -> Unit =
      @Composable { Text(tr("Выбрать файл")) }

  /**
   * More trailing-chevron slots; the bodies match, but each val is separate, so one can change
   * without affecting the others.
   */
  internal val lambda_2029745159: @Composable RowScope.() -> Unit =
      @Composable { Chevron() }

  // Row without trailing content
  internal val lambda_206557896: @Composable RowScope.() -> Unit =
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
