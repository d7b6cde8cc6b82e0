/*
 * Defines two fixed Compose lambdas, each drawing one Text label in a RowScope, for reuse as
 * button content.
 */
package app.ghostly.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Содержимое кнопок диалога о прошлом падении.
internal val `lambda-1706892976`: @Composable RowScope.() -> Unit = { Text("Скопировать") }

internal val `lambda-1341145529`: @Composable RowScope.() -> Unit = { Text("Удалить и продолжить") }
