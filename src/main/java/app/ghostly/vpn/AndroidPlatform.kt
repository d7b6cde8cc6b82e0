/*
 * PlatformInfo on Android: the clipboard, links opened by intent, the network's kind, the system's
 * and the wallpaper's accents, a click tone and a buzz for haptics, and the ambient track.
 */
package app.ghostly.vpn

import android.app.WallpaperManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import java.io.File

class AndroidPlatform(private val context: Context) : PlatformInfo {
    override val appVersion = BuildConfig.VERSION_NAME
    override val os = "Android"
    override val osVersion: String = Build.VERSION.RELEASE
    override val isDesktop = false
    override val demo: String? = null
    /**
     * Resolved once at construction; the !! throws right away if the clipboard service is
     * unavailable.
     */
    private val clipboardManager = context.getSystemService(ClipboardManager::class.java)!!
    /**
     * Reads the first item of the primary clip as text; an empty clipboard yields null.
     */
    override val clipboard = PlatformInfo.Clipboard { clipboardManager.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() }
    override val qrScanner: (((String) -> Unit) -> Unit)? = null
    override val dataDir: File = context.filesDir
    /**
     * Created by preloadSounds; until then, or if creation failed, haptic plays no sound.
     */
    private var tone: ToneGenerator? = null
    private var ambient: MediaPlayer? = null

    fun copy(text: String) = clipboardManager.setPrimaryClip(ClipData.newPlainText("Страж", text))

    override fun networkType(): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // No active network, or no capabilities for it, reports "none".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            // Checked in order, so a network with both Wi-Fi and cellular transports reports wifi.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    override fun openUrl(url: String) {
        // NEW_TASK is needed to start an activity from a non-activity context. Failures, such as
        // no app able to open the link, are swallowed.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Only on API 31 and up. toLong sign-extends the Int colour, so the mask keeps the low 32
     * bits: 0xFF112233 ends as the positive Long 0xFF112233L.
     */
    override fun systemAccent(): Long? =
        if (Build.VERSION.SDK_INT >= 31) context.getColor(android.R.color.system_accent1_500).toLong() and 0xFFFFFFFFL else null

    /**
     * Any failure, or a wallpaper without colours, gives null; the same mask keeps the ARGB value
     * positive.
     */
    override fun wallpaperAccent(): Long? =
        runCatching { WallpaperManager.getInstance(context).getWallpaperColors(WallpaperManager.FLAG_SYSTEM)?.primaryColor?.toArgb() }
            .getOrNull()?.toLong()?.and(0xFFFFFFFFL)

    override fun preloadSounds() {
        tone = runCatching { ToneGenerator(AudioManager.STREAM_SYSTEM, 60) }.getOrNull()
    }

    override fun playAmbient(bytes: ByteArray, volume: Float) {
        // Releases any previous player first, so only one ambient track plays at a time.
        stopAmbient()
        // The bytes overwrite a fixed file in the cache, replacing the previous track's file.
        val file = File(context.cacheDir, "ambient.wav").apply { writeBytes(bytes) }
        ambient = runCatching {
            MediaPlayer().apply {
                setDataSource(file.path)
                isLooping = true
                setVolume(volume, volume)
                // prepare is synchronous, so this call blocks until the file is ready. Any failure
                // in this block leaves ambient null.
                prepare()
                start()
            }
        }.getOrNull()
    }

    override fun stopAmbient() {
        // Releasing and then clearing the field makes a repeated call a no-op.
        ambient?.release()
        ambient = null
    }

    override fun isMusicPlaying(): Boolean = context.getSystemService(AudioManager::class.java)!!.isMusicActive

    override fun haptic(kind: Haptic, sound: Boolean) {
        // Longer buzzes for stronger events: 10 ms for a tap, 30 for success, 80 for failure.
        val ms = when (kind) { Haptic.TAP -> 10L; Haptic.SUCCESS -> 30L; Haptic.FAILURE -> 80L }
        runCatching { context.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)) }
        // Failure plays the negative tone and every other kind plays the beep, each for 40 ms.
        if (sound) tone?.startTone(if (kind == Haptic.FAILURE) ToneGenerator.TONE_PROP_NACK else ToneGenerator.TONE_PROP_BEEP, 40)
    }
}
