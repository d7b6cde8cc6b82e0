/*
 * Builds what the xray core runs: an outbound from a share link, and the whole config that puts
 * LocalProxy's socks and http inbounds in front of a server's outbound (or of the config the
 * subscription gave, whose inbounds are replaced by ours).
 */
package app.ghostly.core.xray

import app.ghostly.core.link.ShareUri
import app.ghostly.core.model.Server
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Base64

/** The outbound JSON for this link, or null for a scheme the core does not run or a link without its secret. */
fun ShareUri.toOutbound(): String? {
    val secret = userInfo?.takeIf { it.isNotEmpty() } ?: return null
    val protocol = when (scheme) {
        "vless", "vmess", "trojan", "hysteria2" -> scheme
        "hy2" -> "hysteria2"
        "ss" -> "shadowsocks"
        "wireguard" -> scheme
        else -> return null
    }
    val settings = buildJsonObject {
        if (protocol == "vless" || protocol == "vmess") putJsonArray("vnext") {
            addJsonObject {
                put("address", host); put("port", port)
                putJsonArray("users") {
                    addJsonObject {
                        put("id", secret)
                        if (protocol == "vless") put("encryption", q("encryption") ?: "none")
                        q("flow")?.let { put("flow", it) }
                    }
                }
            }
        } else if (protocol == "wireguard") {
            put("secretKey", secret)
            putJsonArray("address") { q("address")?.split(',')?.forEach { add(it) } }
            putJsonArray("peers") {
                addJsonObject { put("publicKey", q("publickey")); put("endpoint", if (':' in host) "[$host]:$port" else "$host:$port") }
            }
        } else putJsonArray("servers") {
            addJsonObject {
                put("address", host); put("port", port)
                if (protocol == "shadowsocks") {
                    // SIP002 puts "method:password" in user info, plain or base64.
                    val plain = if (':' in secret) secret
                        else runCatching { String(Base64.getUrlDecoder().decode(secret.trimEnd('='))) }.getOrNull() ?: return null
                    put("method", plain.substringBefore(':')); put("password", plain.substringAfter(':'))
                } else put("password", secret)
            }
        }
    }
    return buildJsonObject {
        put("tag", "proxy"); put("protocol", protocol); put("settings", settings)
        putJsonObject("streamSettings") {
            put("network", q("type") ?: "tcp")
            put("security", q("security") ?: "none")
            q("sni")?.let { put("serverName", it) }
            portRaw?.let { put("ports", it) }
        }
    }.toString()
}

/** The config that runs [server] behind [proxy]. */
fun xrayConfig(server: Server, proxy: LocalProxy): String {
    val given = server.config?.let { Json.parseToJsonElement(it).jsonObject }.orEmpty()
    val inbounds = listOf("socks" to proxy.socksPort, "http" to proxy.httpPort).map { (tag, port) ->
        buildJsonObject {
            put("tag", tag); put("protocol", tag); put("listen", proxy.listen); put("port", port)
            if (proxy.user != null) putJsonObject("settings") {
                put("auth", "password")
                putJsonArray("accounts") { addJsonObject { put("user", proxy.user); put("pass", proxy.pass) } }
            }
        }
    }
    val outbounds = server.outbound?.let { mapOf("outbounds" to JsonArray(listOf(Json.parseToJsonElement(it)))) }
    return JsonObject(given + ("inbounds" to JsonArray(inbounds)) + (outbounds?.takeIf { given.isEmpty() }.orEmpty())).toString()
}
