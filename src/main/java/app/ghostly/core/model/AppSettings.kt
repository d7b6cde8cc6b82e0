/*
 * The user's settings, saved as JSON by the platform; every field has its default for a fresh
 * install. ThemeAccent names the preset accent colours.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val language: String = "ru",
    val core: String = "xray",
    /** Desktop only: "proxy" sets the system proxy, "tun" routes all traffic. */
    val desktopMode: String = "proxy",
    val autoConnect: Boolean = false,
    val autoReconnect: Boolean = true,
    val autoFailover: Boolean = true,
    val smartGuard: Boolean = false,
    val autoInstallUpdates: Boolean = true,
    val autoUpdateSubs: Boolean = true,
    val accent: ThemeAccent = ThemeAccent.GHOST,
    /** ARGB of a custom accent; 0 means none. */
    val customAccent: Long = 0L,
    val monet: Boolean = false,
    val wallpaperAccent: Boolean = false,
    val reduceMotion: Boolean = false,
    val sounds: Boolean = true,
    val soundVolume: Float = 0.6f,
    /** The night scene dances along while music plays. */
    val danceMusic: Boolean = false,
    val selectedServerId: String? = null,
    /** Ids of the servers starred as favourites. */
    val favorites: Set<String> = emptySet(),
    /** Package names (desktop: program paths) routed past the tunnel. */
    val splitApps: Set<String> = emptySet(),
    /** Programs the user added by hand to the split-tunnel list. */
    val customAppPaths: Set<String> = emptySet(),
)

@Serializable
enum class ThemeAccent(val argb: Long) {
    GHOST(0xFF00E68C),
}
