/*
 * Defines two fixed Compose lambdas, each drawing one Text label in a RowScope, for reuse as
 * button content.
 */
package app.ghostly.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Содержимое кнопок диалога о прошлом падении.
internal val crashCopyLabel: @Composable RowScope.() -> Unit = { Text("Скопировать") }

internal val crashDeleteAndContinueLabel: @Composable RowScope.() -> Unit = { Text("Удалить и продолжить") }
