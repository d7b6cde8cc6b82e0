/*
 * What the common code asks of the platform it runs on (desktop or Android).
 */
package app.ghostly.core.vpn

import java.io.File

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
    /** Where settings and profiles are saved. */
    val dataDir: File

    fun networkType(): String
    fun openUrl(url: String)
    fun readClipboard(): String? = clipboard.readText()
    fun systemAccent(): Long?
    fun wallpaperAccent(): Long?
    fun preloadSounds()
    fun playAmbient(bytes: ByteArray, volume: Float)
    fun stopAmbient()
    fun isMusicPlaying(): Boolean
    /** A short buzz (phones) and, when [sound], a click. */
    fun haptic(kind: Haptic, sound: Boolean)

    fun interface Clipboard {
        fun readText(): String?
    }
}
