/*
 * Strings are written in Russian in the code and the Russian text is the key. L10n.load reads the
 * table of another language from the resources (i18n/<language>.json, key to text) if one is
 * shipped; without one, tr shows the keys. tr fills {0}, {1}… with its arguments.
 */
package app.ghostly.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object L10n {
    // A snapshot state, so the texts on screen are recomposed once a new table is loaded.
    private var table: Map<String, String> by mutableStateOf(emptyMap())

    suspend fun load(language: String) {
        table = withContext(Dispatchers.IO) {
            val text = L10n::class.java.getResourceAsStream("/i18n/$language.json")?.use { it.readBytes().decodeToString() }
            text?.let { t -> (Json.parseToJsonElement(t) as JsonObject).mapValues { it.value.jsonPrimitive.content } }.orEmpty()
        }
    }

    fun text(key: String): String = table[key] ?: key

    /** Russian plural: 1, 21 → one; 2–4, 22–24 → few; 0, 5–20, 11–14 → many. */
    fun plural(n: Int, one: String, few: String, many: String): String {
        val d = n % 10
        val dd = n % 100
        return text(
            when {
                d == 1 && dd != 11 -> one
                d in 2..4 && dd !in 12..14 -> few
                else -> many
            },
        )
    }
}

fun tr(text: String, vararg args: Any?): String =
    args.foldIndexed(L10n.text(text)) { i, acc, arg -> acc.replace("{$i}", arg.toString()) }
