/*
 * Shows a bottom-sheet style form for adding a subscription, keeping only two pieces of local
 * state: the typed text and a loading flag. The clipboard tile, the QR tile and the Add button
 * each pass a source label and some text to controller.addSubscription. They then report the
 * Boolean result through the shared done callback. The Buy tile skips that path: it closes the
 * sheet and opens the account screen.
 */
package app.ghostly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Radius
import app.ghostly.ui.theme.Ghost

// Sheet for adding a subscription from the clipboard, a QR scan or a purchase.
@Composable
private fun AddSheet(controller: GhostlyController, close: () -> Unit) {
    val c = Ghost.colors
    var input by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Clears loading whatever the outcome but closes only on success, so a failed import leaves
    // the sheet open with the typed text intact.
    val done = { ok: Boolean -> loading = false; if (ok) close() }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
        Text(tr("Добавить"), style = MaterialTheme.typography.headlineSmall)
        Text(tr("Подписка, ссылка на сервер или JSON-конфиг"), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SourceTile(tr("Из буфера"), Icons.Rounded.ContentPaste, Modifier.weight(1f)) {
                loading = true
                // A null clipboard becomes an empty string, and isNotBlank short-circuits, so
                // blank clipboard text never reaches addSubscription and simply calls done(false).
                val text = controller.platform.clipboard.readText().orEmpty()
                done(text.isNotBlank() && controller.addSubscription("Imported", text))
            }
            // The QR tile exists only when the platform supplies a scanner; without one, the two
            // remaining tiles split the row, each with weight 1f.
            controller.platform.qrScanner?.let { scanner ->
                SourceTile(tr("QR-код"), Icons.Rounded.QrCodeScanner, Modifier.weight(1f)) {
                    loading = true
                    // The result arrives through this callback, and done (which clears loading) is
                    // called only from inside it.
                    scanner { raw ->
                        val payload = raw.trim()
                        done(payload.isNotEmpty() && controller.addSubscription("QR", payload))
                    }
                }
            }
            SourceTile(tr("Купить"), Icons.Rounded.ShoppingBag, Modifier.weight(1f)) {
                // The sheet is closed before openAccount("renew") runs, and loading is never set
                // because nothing is added here.
                close()
                controller.openAccount("renew")
            }
        }
        Spacer(Modifier.height(16.dp))
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile))
                .background(c.surface3)
                .border(1.dp, c.hairline, RoundedCornerShape(Radius.tile))
                .padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box stacks its children, so this hint sits under the text field and shows only
            // while nothing is typed.
            if (input.isEmpty()) {
                Text(tr("https://… или vless://…"), color = c.ink3, style = MaterialTheme.typography.bodyMedium)
            }
            BasicTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth().height(80.dp),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = c.ink),
                cursorBrush = SolidColor(c.accent),
            )
        }
        Spacer(Modifier.height(12.dp))
        AccentButton(if (loading) tr("Загружаю…") else tr("Добавить"), {
            loading = true
            // The text goes to addSubscription as typed, untrimmed, unlike the QR payload.
            done(controller.addSubscription("Subscription", input))
        }, Modifier.fillMaxWidth(), enabled = input.isNotBlank() && !loading)
    }
}
