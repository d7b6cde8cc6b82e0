/*
 * Turns local wall-clock millis into sky state. Weather is picked per 25-minute slot from a hash
 * of the slot index, then faded at slot edges where a neighbouring slot differs. DayLight is a set
 * of sun and night curves derived from the minute of the day. weatherAt checks ShowClock.clear,
 * then weatherOverride, before any hashing.
 */
package app.ghostly.ui.components

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Sunrise and sunset, in minutes of the local day. */
internal const val SUNRISE_MIN = 6 * 60 + 30
internal const val SUNSET_MIN = 19 * 60 + 30

/**
 * Weather changes in fixed 25-minute wall-clock slots, chosen deterministically from the slot
 * index alone, and fades in or out over [WEATHER_FADE_MS] at slot edges where the neighbouring
 * slot has other weather.
 */
internal const val WEATHER_SLOT_MS = 25 * 60_000L
private const val WEATHER_FADE_MS = 3 * 60_000L

/** Pins the weather regardless of the clock; [weatherAt] returns it unless ShowClock forces clear weather. */
internal var weatherOverride: WeatherNow? = null

private fun smoothstep(x: Float): Float {
  val t = x.coerceIn(0f, 1f)
  return t * t * (3f - 2f * t)
}

internal fun weatherOf(slot: Long): Pair<Weather, Float> {
  // Bit mixer on the slot index, so the same slot always yields the same weather.
  val h = run { val z = (slot * -7046029254386353131L) + 4354685564936845354L; val z2 = (z xor (z ushr 30)) * -4658895280553007687L; val z3 = (z2 xor (z2 ushr 27)) * -7723592293110705685L; z3 xor (z3 ushr 31) }
  // Takes 8 bits of h: a byte of 0 gives 0.55 and a byte of 255 gives 1.0.
  val intensity = 0.55f + 0.45f * (((h ushr 3) and 0xFF).toFloat() / 255f)
  // Uses the top 53 bits as a fraction in [0,1); a value below 0.52 means clear.
  if (((h ushr 11).toDouble() / (1L shl 53)).toFloat() < 0.52f) return Weather.CLEAR to 0f
  return Weather.RAIN to intensity
}

internal fun weatherAt(wallMs: Long): WeatherNow {
  if (ShowClock.clear) return WeatherNow(Weather.CLEAR, 0f)
  weatherOverride?.let { return it }
  val slot = floorDiv(wallMs, WEATHER_SLOT_MS)
  val into = wallMs - slot * WEATHER_SLOT_MS
  val (kind, intensity) = weatherOf(slot)
  if (kind == Weather.CLEAR) return WeatherNow(Weather.CLEAR, 0f)
  // Ramps only when the previous slot differs; 90 s into a rain slot that follows a clear one
  // gives smoothstep(0.5) = 0.5.
  val fadeIn = if (weatherOf(slot - 1L).first == kind) 1f else smoothstep(into / WEATHER_FADE_MS.toFloat())
  val fadeOut =
    if (weatherOf(slot + 1L).first != kind) smoothstep((WEATHER_SLOT_MS - into) / WEATHER_FADE_MS.toFloat()) else 1f
  return WeatherNow(kind, intensity * fadeIn * fadeOut)
}

private const val DAY_MS = 24L * 60 * 60 * 1000
private const val MINUTE_MS = 60L * 1000

/**
 * Rounds toward negative infinity so that negative times fall in slot -1, not 0; for example,
 * floorDiv(-1, 1500000) is -1.
 */
private fun floorDiv(a: Long, b: Long): Long {
  val q = a / b
  return if (a % b != 0L && (a xor b) < 0L) q - 1L else q
}

/**
 * The double modulo keeps negative millis inside [0, DAY_MS).
 */
internal fun minuteOfDay(wallMs: Long): Float =
  (((wallMs % DAY_MS) + DAY_MS) % DAY_MS) / 60_000f

internal fun dayLight(minute: Float): DayLight {
  val span = (SUNSET_MIN - SUNRISE_MIN).toFloat()
  val m = ((minute - SUNRISE_MIN) % 1440f + 1440f) % 1440f // minutes since sunrise
  val up = m < span
  // Progress through the day (0 at sunrise, 1 at sunset); after sunset, 1 for the first 330 minutes.
  val phase = if (up) m / span else if (m - span < 330f) 1f else 0f
  // Night progress runs from 0 at sunset to 1 at the next sunrise, and is 0 while the sun is up.
  val arc = if (up) 0f else (m - span) / (1440f - span)
  // Positive sine arc while the sun is up, negative arc through the night.
  val dayWave = if (up) sin(PI.toFloat() * m / span) else -sin(PI.toFloat() * (m - span) / (1440f - span))
  val nightWave = if (up) 0f else sin(PI.toFloat() * arc)
  // Reaches 1 once dayWave is 0.28 or more, and is 0 at -0.10 or less.
  val day = smoothstep((dayWave + 0.10f) / 0.38f)
  // Peaks where the wave crosses the horizon, at sunrise and sunset.
  val calm = smoothstep(1f - abs(dayWave - 0.02f) / 0.30f)
  // 1 before 13:00, midway between sunrise and sunset, so dawn colours lead into midday and dusk colours follow it.
  val morning = if ((minute % 1440f) < span) 1f else 0f
  return DayLight(dayWave, phase, nightWave, arc, day, calm, morning)
}
