/*
 * Reads a subscription: fetches its body over HTTP, and turns a body (base64 or plain, one share
 * link a line; or xray JSON configs, one or an array) or a single link into servers with the
 * outbound or the config the core runs.
 */
package app.ghostly.core.sub

import app.ghostly.core.link.ShareUri
import app.ghostly.core.model.Server
import app.ghostly.core.xray.toOutbound
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
        val plain = if ("://" in text || isJson(text)) text else runCatching { decode(text).trim() }.getOrDefault("")
        if (isJson(plain)) return runCatching { Json.parseToJsonElement(plain) }.getOrNull()
            .let { it as? JsonArray ?: listOfNotNull(it) }.mapNotNull { runCatching { configServer(it.jsonObject) }.getOrNull() }
        return plain.lines().mapNotNull { server(it.trim()) }
    }

    private fun isJson(text: String) = text.startsWith("{") || text.startsWith("[")

    private fun decode(base64: String): String {
        val b64 = base64.filterNot(Char::isWhitespace).replace('-', '+').replace('_', '/').trimEnd('=')
        return String(Base64.getDecoder().decode(b64.padEnd((b64.length + 3) / 4 * 4, '=')))
    }

    /** A whole xray config as a server: host and port from its first outbound's vnext or servers. */
    private fun configServer(config: JsonObject): Server {
        val settings = config.getValue("outbounds").jsonArray.first().jsonObject.getValue("settings").jsonObject
        val target = (settings["vnext"] ?: settings.getValue("servers")).jsonArray.first().jsonObject
        val host = target.getValue("address").jsonPrimitive.content
        val port = target["port"]?.jsonPrimitive?.intOrNull ?: 0
        val text = config.toString()
        val name = config["remarks"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: "$host:$port"
        return Server("%08x".format(text.hashCode()), name, host, port, config = text)
    }

    /** A vmess link in its base64-JSON form, written in the URI form; null for any other link. */
    private fun vmessUri(link: String): String? {
        if (!link.startsWith("vmess://")) return null
        val json = runCatching { Json.parseToJsonElement(decode(link.removePrefix("vmess://"))).jsonObject }.getOrNull() ?: return null
        fun f(key: String) = json[key]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }
        val host = f("add")?.let { if (':' in it) "[$it]" else it }
        val query = listOfNotNull(f("net")?.let { "type=$it" }, f("tls")?.let { "security=$it" }, f("sni")?.let { "sni=$it" })
        return "vmess://${f("id")}@$host:${f("port")}?${query.joinToString("&")}#${f("ps").orEmpty()}"
    }

    fun server(link: String): Server? {
        val uri = ShareUri.parse(vmessUri(link) ?: link, true)?.takeIf { it.host.isNotEmpty() } ?: return null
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
