/*
 * PlatformInfo on the desktop: AWT's clipboard, the browser through java.awt.Desktop, sounds
 * through javax.sound, the OS from system properties, and data under ~/.ghostly (or
 * -Dghostly.home). -Dghostly.demo names a demo scene.
 */
package app.ghostly.desktop

import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.ByteArrayInputStream
import java.io.File
import java.net.NetworkInterface
import java.net.URI
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineEvent
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin

class DesktopPlatform : PlatformInfo {
    /**
     * Reads Implementation-Version from the jar manifest of this class's package; when the app
     * runs without a manifest that sets it, the package or the value is null and the version shows
     * as "dev".
     */
    override val appVersion: String = DesktopPlatform::class.java.`package`?.implementationVersion ?: "dev"
    override val os: String = System.getProperty("os.name")
    override val osVersion: String = System.getProperty("os.version")
    override val isDesktop = true
    override val demo: String? = System.getProperty("ghostly.demo")
    /**
     * The clipboard's text, or null when it holds no string or reading it throws.
     */
    override val clipboard = PlatformInfo.Clipboard {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrNull()
    }
    /**
     * No QR scanning on the desktop, so the value is null.
     */
    override val qrScanner: (((String) -> Unit) -> Unit)? = null
    /**
     * -Dghostly.home wins; otherwise the folder is ~/.ghostly. The directory is only named here,
     * not created.
     */
    override val dataDir = File(System.getProperty("ghostly.home") ?: File(System.getProperty("user.home"), ".ghostly").path)
    /**
     * The one looping background clip. playAmbient replaces it and stopAmbient closes it.
     */
    private var ambient: Clip? = null

    /** The first interface that is up and not loopback, or "none". */
    override fun networkType(): String =
        NetworkInterface.getNetworkInterfaces().toList().firstOrNull { it.isUp && !it.isLoopback }?.name ?: "none"

    override fun openUrl(url: String) {
        runCatching {
            // Opens the URL with AWT's browser action where the platform supports it, otherwise
            // with xdg-open. runCatching swallows any failure, so a link that can't open does
            // nothing.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
            else ProcessBuilder("xdg-open", url).start()
        }
    }

    override fun systemAccent(): Long? = null
    override fun wallpaperAccent(): Long? = null
    override fun preloadSounds() {}

    /**
     * Stops the previous clip first, so only one ambient clip plays at a time. If the bytes don't
     * decode as a format javax.sound reads, ambient stays null and nothing plays.
     */
    override fun playAmbient(bytes: ByteArray, volume: Float) {
        stopAmbient()
        ambient = runCatching {
            AudioSystem.getClip().apply {
                open(AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)))
                setVolume(volume)
                loop(Clip.LOOP_CONTINUOUSLY)
            }
        }.getOrNull()
    }

    override fun stopAmbient() {
        ambient?.close()
        ambient = null
    }

    override fun isMusicPlaying(): Boolean = ambient?.isRunning == true

    /** No buzz on a desktop: a short click tone, higher for success, lower for failure. */
    override fun haptic(kind: Haptic, sound: Boolean) {
        if (!sound) return
        val hz = when (kind) { Haptic.TAP -> 880.0; Haptic.SUCCESS -> 1320.0; Haptic.FAILURE -> 330.0 }
        // RATE / 25 = 882 samples, which is 40 ms at 22 050 Hz. At 880 Hz that holds about 35
        // cycles. An amplitude of 40 keeps the signed 8-bit samples well inside ±127.
        val pcm = ByteArray(RATE / 25) { (sin(2 * PI * hz * it / RATE) * 40).toInt().toByte() }
        runCatching {
            AudioSystem.getClip().apply {
                open(AudioFormat(RATE.toFloat(), 8, 1, true, false), pcm, 0, pcm.size)
                // No reference to the clip is kept, so closing it on STOP is what frees its line
                // once the tone ends.
                addLineListener { if (it.type == LineEvent.Type.STOP) close() }
                start()
            }
        }
    }

    private fun Clip.setVolume(volume: Float) {
        (getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl)?.let {
            // Turns the linear volume into decibels. For example, 0.5 gives 20·log10(0.5) ≈ −6 dB,
            // and anything at or below 0.01 gives −40 dB. The result is then clamped to the
            // control's own range. A clip without a master gain control keeps its default volume.
            it.value = (20 * log10(volume.coerceIn(0.01f, 1f))).coerceIn(it.minimum, it.maximum)
        }
    }

    private companion object {
        /**
         * The sample rate, in Hz, of the generated click tones.
         */
        const val RATE = 22_050
    }
}
