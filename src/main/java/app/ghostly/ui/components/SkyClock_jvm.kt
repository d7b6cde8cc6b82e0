/*
 * Supplies local wall-clock millis, optionally shifted to a time of day named in a system
 * property. The property is parsed lazily, on the first localWallClockMs call. That parse also
 * sets weatherOverride as a side effect.
 */
package app.ghostly.ui.components

import java.util.TimeZone

/**
 * Offset in ms that moves the wall clock to the time pinned by `-Dghostly.sky=HH:MM[,rain]`
 * (null when unset or malformed). Also pins the weather: rain when asked for, else clear.
 */
private val pinned: Long? by lazy {
  System.getProperty("ghostly.sky")?.takeIf { it.isNotBlank() }?.let { spec ->
    val parts = spec.split(',')
    val hm = parts[0].split(':').mapNotNull { it.trim().toIntOrNull() }
    if (hm.size != 2) return@lazy null
    weatherOverride =
      when (parts.getOrNull(1)?.trim()) {
        "rain" -> WeatherNow(Weather.RAIN, 1f)
        else -> WeatherNow(Weather.CLEAR, 0f)
      }
    val wall = realWall()
    // Today's midnight plus the pinned minutes, minus now; pinning 08:15 at 10:00 gives -6300000.
    wall - Math.floorMod(wall, 86_400_000L) + (hm[0] * 60L + hm[1]) * 60_000L - wall
  }
}

private fun realWall(): Long {
  val now = System.currentTimeMillis()
  return now + TimeZone.getDefault().getOffset(now)
}

/**
 * Local wall-clock millis, shifted by the pinned offset when one is set.
 */
internal fun localWallClockMs(): Long {
  val wall = realWall()
  return wall + (pinned ?: 0L)
}
