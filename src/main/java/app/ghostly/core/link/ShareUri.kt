/*
 * Splits a share link into scheme, user info, host, port, path, query map and fragment. It peels
 * parts off the remainder in a fixed order: fragment, query, path, user info, and last host and
 * port. The two-argument parse does the work, and parseQuery handles the query part. Malformed
 * input returns null instead of throwing, and q treats empty query values as absent.
 */
package app.ghostly.core.link

/**
 * Разборщик share-ссылок. Интерпретация значений query остаётся у вызывающего — это только
 * парсинг формы ссылки.
 *
 * [portRaw] несёт список или диапазон портов (`203,220` или `20000-40000`) рядом с первым портом
 * в [port]; [query] возвращается в LinkedHashMap, поэтому повторяющийся ключ отдаёт последнее
 * значение, как `associate`.
 */
class ShareUri(
    val scheme: String,
    val userInfo: String?,
    val host: String,
    val port: Int,
    val portRaw: String? = null,
    /** Путь с ведущим `/`, без query и `#fragment`; пустой, если пути не было. */
    val path: String,
    /** Параметры строки запроса после декодирования, последнее значение повторяющегося ключа. */
    val query: Map<String, String>,
    /** URL-декодированный `#fragment`, обрезанный перед `?serverDescription=`; null, если фрагмента нет. */
    val fragment: String?,
) {

    /** Query-значение по точному ключу; пустое значение парсится, но трактуется как отсутствующее. */
    fun q(key: String): String? = query[key]?.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * Accepts only a single integer port, so a link such as "h:203,220" returns null here.
         */
        fun parse(raw: String): ShareUri? = parse(raw, false)

        /** [multiPort] допускает в порту список или диапазон (`203,220`, `20000-40000`). */
        fun parse(raw: String, multiPort: Boolean): ShareUri? {
            val s = raw.trim()
            val schemeEnd = s.indexOf("://")
            // A result of -1 (no "://") and a result of 0 (an empty scheme, as in "://host") are
            // both rejected.
            if (schemeEnd <= 0) return null
            val scheme = s.substring(0, schemeEnd).lowercase()
            var rest = s.substring(schemeEnd + 3)
            // The fragment is cut off first, so a '?' or '/' inside it is never read as a query or
            // path; "#name?serverDescription=x" gives the fragment "name".
            val fragIndex = rest.indexOf('#').takeIf { it >= 0 }
            val fragment = fragIndex?.let { rest.substring(it + 1).percentDecode().substringBefore("?serverDescription=") }
            if (fragIndex != null) rest = rest.substring(0, fragIndex)
            var query = emptyMap<String, String>()
            // The query is removed before the path is searched for, so a '/' inside a query value
            // stays in the query.
            val queryIndex = rest.indexOf('?').takeIf { it >= 0 }
            if (queryIndex != null) {
                query = parseQuery(rest.substring(queryIndex + 1))
                rest = rest.substring(0, queryIndex)
            }
            var path = ""
            val slashIndex = rest.indexOf('/').takeIf { it >= 0 }
            if (slashIndex != null) {
                path = rest.substring(slashIndex)
                rest = rest.substring(0, slashIndex)
            }
            // userinfo может содержать литеральный `@`, поэтому берем последний, а не первый.
            var userInfo: String? = null
            // For "a@b@host:1", userInfo is "a@b" and the remainder is "host:1".
            val atIndex = rest.lastIndexOf('@').takeIf { it >= 0 }
            if (atIndex != null) {
                userInfo = rest.substring(0, atIndex).percentDecode()
                rest = rest.substring(atIndex + 1)
            }
            var port = 0
            var portRaw: String? = null

            // Одиночный порт; при multiPort — ещё список/диапазон, первый номер уходит в port.
            fun takePort(value: String): Boolean {
                value.toIntOrNull()?.let {
                    port = it
                    return true
                }
                if (multiPort && value.isNotEmpty()) {
                    if (!value.all { it.isDigit() || it == ',' || it == '-' }) return false
                    portRaw = value
                    // "20000-40000" gives port 20000, and ",443" gives port 0 because its first
                    // piece is empty; portRaw keeps the full text either way.
                    port = value.substringBefore(',').substringBefore('-').toIntOrNull() ?: 0
                    return true
                }
                return false
            }

            val host: String
            if (rest.startsWith("[")) {
                val end = rest.indexOf(']')
                if (end < 0) return null
                host = rest.substring(1, end)
                val tail = rest.substring(end + 1)
                // порта может и не быть (`[v6]` или `[v6]/path`) — тогда остаются дефолты 0/null,
                // а не здесь отброшенная ссылка
                if (tail.startsWith(":")) {
                    // The result of takePort is not checked here, so an unparsable port after "]"
                    // leaves port 0 instead of rejecting the link.
                    takePort(tail.substring(1))
                }
            } else {
                // Without brackets, a trailing ":" such as "host:" passes an empty value to
                // takePort, which returns false, so parse returns null.
                val colon = rest.lastIndexOf(':')
                if (colon >= 0) {
                    host = rest.substring(0, colon)
                    if (!takePort(rest.substring(colon + 1))) return null
                } else {
                    host = rest
                }
            }
            return ShareUri(scheme, userInfo, host, port, portRaw, path, query, fragment)
        }

        /**
         * Empty pieces from "&&" are skipped. A key with no '=' maps to "". The split is on the
         * first '=', so "a=b=c" gives a → "b=c".
         */
        fun parseQuery(q: String): Map<String, String> =
            q.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val eq = pair.indexOf('=')
                if (eq < 0) return@associate pair.percentDecode() to ""
                pair.substring(0, eq).percentDecode() to pair.substring(eq + 1).percentDecode()
            }
    }
}
