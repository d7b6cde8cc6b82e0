/*
 * What the common code asks of the platform it runs on (desktop or Android).
 */
package app.ghostly.core.vpn

interface PlatformInfo {
    val appVersion: String
    val os: String
    val osVersion: String
    val isDesktop: Boolean
    /** A demo scene to play ("sleep", "wake", "sailout", "ban", "ban:<reason>"), or null. */
    val demo: String?
    val clipboard: Clipboard
    /** Scans a QR code and hands its text to the callback; null where there is no camera. */
    val qrScanner: (((String) -> Unit) -> Unit)?

    fun networkType(): String
    fun openUrl(url: String)
    fun readClipboard(): String? = clipboard.readText()
    fun systemAccent(): Long?
    fun wallpaperAccent(): Long?
    fun preloadSounds()
    fun playAmbient(bytes: ByteArray, volume: Float)
    fun stopAmbient()
    fun isMusicPlaying(): Boolean

    fun interface Clipboard {
        fun readText(): String?
    }
}
