/*
 * Decodes %XX escapes as UTF-8. A '+' stays a '+' (base64 user info uses it), and a '%' that
 * is not followed by two hex digits is kept as it is.
 */
package app.ghostly.core.link

import java.io.ByteArrayOutputStream

fun String.percentDecode(): String {
    if ('%' !in this) return this
    val out = ByteArrayOutputStream(length)
    var i = 0
    while (i < length) {
        val c = this[i]
        val hex = if (c == '%' && i + 2 <= lastIndex) substring(i + 1, i + 3).takeIf { h -> h.all(Char::isLetterOrDigit) }?.toIntOrNull(16) else null
        if (hex != null) {
            out.write(hex)
            i += 3
        } else {
            out.write(c.toString().toByteArray())
            i++
        }
    }
    return out.toString(Charsets.UTF_8)
}
