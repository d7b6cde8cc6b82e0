/*
 * Shows a crash report full-screen: a title, the report text in a scrollable monospace block, and
 * a row of two buttons. The screen holds no state of its own, so copying and continuing are
 * handled entirely by the callbacks the caller passes in.
 */
package app.ghostly.vpn

import android.app.Activity
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import app.ghostly.ui.GhostlyApp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Full-screen crash report with copy and continue actions. */
@Composable
fun CrashReportScreen(text: String, onCopy: () -> Unit, onContinue: () -> Unit) {
    MaterialTheme {
        Surface(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
            Column(
                modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Страж упал — вот отчёт", style = MaterialTheme.typography.titleLarge)
                Spacer(androidx.compose.ui.Modifier.height(12.dp))
                // weight(1f) gives the report all the height left between the spacers, which keeps
                // the button row on screen. verticalScroll lets a long report scroll inside that
                // space instead of pushing the buttons off the bottom.
                Text(
                    text,
                    modifier = androidx.compose.ui.Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(androidx.compose.ui.Modifier.height(12.dp))
                // The buttons only call onCopy and onContinue. Copying the text and leaving this
                // screen happen wherever those callbacks are defined.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Button(onClick = onCopy) { Text("Скопировать") }
                    Spacer(androidx.compose.ui.Modifier.width(12.dp))
                    Button(onClick = onContinue) { Text("Продолжить") }
                }
            }
        }
    }
}

/**
 * The app's window: the last crash's report until it is dismissed (the file is deleted), then the
 * app. [content] is what the window shows; Android's Compose host (setContent) renders it.
 */
class MainActivity : Activity() {
    lateinit var content: @Composable () -> Unit
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as GhostlyApplication
        val crash = CrashReporter.file(app)
        val report = mutableStateOf(crash.takeIf { it.exists() }?.readText())
        content = {
            val text = report.value
            if (text == null) GhostlyApp(app.controller)
            else CrashReportScreen(text, { app.platform.copy(text) }, { crash.delete(); report.value = null })
        }
    }
}
