/*
 * Sorts a key name into one of four pool constants, or null, using a reserve regex, whitelist
 * substrings and a word-bounded LTE regex; the reserve check runs first and wins.
 */
package app.ghostly.core.model

// Пулы ключей, которые угадывает [guessPool].
const val POOL_REG = "reg"
const val POOL_WL = "wl"
const val POOL_WL2 = "wl2"
const val POOL_RESERVE = "reserve"

/**
 * Угадываем пул по имени ключа. Резерв — маркер «Резерв N · Может не работать» в конце имени;
 * whitelist — «бел…спис», «whitelist», «white list» или отдельное слово LTE. Среди whitelist-ключей
 * имена с hysteria/hy2 считаем WL2, остальные WL. Ключи без этих маркеров возвращают null.
 */
// `(?:^|\s)` — «Резерв» должен начинать слово, а маркер должен стоять в конце имени.
private val publicReserveName = Regex("""(?:^|\s)Резерв\s+\d+\s*·\s*Может не работать$""", RegexOption.IGNORE_CASE)

// LTE только отдельным словом.
private val lteName = Regex("""\bLTE\b""", RegexOption.IGNORE_CASE)

fun guessPool(name: String): String? {
    // A whitelist name that ends with the reserve marker still returns POOL_RESERVE.
    if (publicReserveName.containsMatchIn(name)) return POOL_RESERVE
    val n = name.lowercase()
    // "Hy2 LTE" lowercases to "hy2 lte", lteName matches, and because it contains "hy2" the result
    // is POOL_WL2. "бел" and "спис" may appear anywhere, in either order.
    if ((n.contains("бел") && n.contains("спис")) || n.contains("whitelist") || n.contains("white list") || lteName.containsMatchIn(n)) {
        return if (n.contains("hysteria") || n.contains("hy2")) POOL_WL2 else POOL_WL
    }
    return null
}
