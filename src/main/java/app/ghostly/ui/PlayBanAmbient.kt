/*
 * Starts or stops the ban ambient sound from the ban state and sound setting, deriving its level
 * from the user's volume.
 */
package app.ghostly.ui

import androidx.compose.runtime.State

import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.resources.Res

/** Ambient track (ban_ambient.wav): play it while a ban is active and sounds are on.
 *  Sounds off or no ban stops it; a load failure stays silent. */
internal suspend fun playBanAmbient(
    banned: String?,
    controller: GhostlyController,
    settings: State<AppSettings>,
) {
    // Playback stops before any file read, so nothing is loaded when there is no ban or sounds are
    // off.
    if (banned == null || !settings.value.sounds) {
        controller.platform.stopAmbient()
        return
    }
    // When the read fails, this becomes null and the call ends without stopping any ambient that
    // is already playing.
    val ambient = runCatching { Res.readBytes(BAN_AMBIENT) }.getOrNull()
    // For example, volume 0.5 gives 0.42, volume 1.0 gives 0.84 and is clamped to 0.6, and volume
    // 0.05 gives 0.042 and is raised to 0.08.
    if (ambient != null) controller.platform.playAmbient(
        ambient,
        (settings.value.soundVolume * BAN_AMBIENT_LEVEL_RATIO).coerceIn(BAN_AMBIENT_MIN, BAN_AMBIENT_MAX),
    )
}

/** Ambient level as a ratio of the sound-volume setting. */
private const val BAN_AMBIENT_LEVEL_RATIO = 0.84f

/** Bounds for the ambient level. */
private const val BAN_AMBIENT_MIN = 0.08f
private const val BAN_AMBIENT_MAX = 0.6f

private const val BAN_AMBIENT = "files/ban_ambient.wav"
