/*
 * Tells the service's own addresses from any other: the site's domain and its subdomains, and the
 * host that -Dghostly.site points the app at (a local stand-in of the site).
 */
package app.ghostly.core.sub

import java.net.URI

object GhostlyDomains {
    private const val DOMAIN = "ghostly.example"

    fun isOurs(url: String): Boolean {
        val host = runCatching { URI(url.trim()).host }.getOrNull()?.lowercase() ?: return false
        val site = System.getProperty("ghostly.site")?.let { runCatching { URI(it).host }.getOrNull() }
        return host == DOMAIN || host.endsWith(".$DOMAIN") || host == site
    }
}
