/*
 * Reads a subscription: fetches its body over HTTP, and turns a body (base64 or plain, one share
 * link a line) or a single link into servers with the outbound the core runs.
 */
package app.ghostly.core.sub

import app.ghostly.core.link.ShareUri
import app.ghostly.core.model.Server
import app.ghostly.core.xray.toOutbound
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

object Subscription {
    fun isUrl(text: String): Boolean = text.startsWith("https://") || text.startsWith("http://")

    fun fetch(url: String): String {
        val http = URL(url).openConnection() as HttpURLConnection
        http.connectTimeout = 10_000
        http.readTimeout = 15_000
        try {
            if (http.responseCode !in 200..299) throw IOException("HTTP ${http.responseCode}")
            return http.inputStream.bufferedReader().readText()
        } finally {
            http.disconnect()
        }
    }

    /** The servers of [body]; lines that are not share links are skipped. */
    fun servers(body: String): List<Server> {
        val text = body.trim()
        val plain = if ("://" in text) text else runCatching {
            val b64 = text.filterNot(Char::isWhitespace).replace('-', '+').replace('_', '/').trimEnd('=')
            String(Base64.getDecoder().decode(b64.padEnd((b64.length + 3) / 4 * 4, '=')))
        }.getOrDefault("")
        return plain.lines().mapNotNull { server(it.trim()) }
    }

    fun server(link: String): Server? {
        val uri = ShareUri.parse(link, true)?.takeIf { it.host.isNotEmpty() } ?: return null
        return Server(
            id = "%08x".format(link.hashCode()),
            name = uri.fragment?.takeIf { it.isNotBlank() } ?: "${uri.host}:${uri.port}",
            host = uri.host,
            port = uri.port,
            link = link,
            outbound = uri.toOutbound(),
        )
    }
}
