/*
 * Renders NightScene into an image and checks the sky functions around it: wall clock, weather and
 * daylight. It also checks that packaged resources load and that animation clips play for a
 * limited time. The ghostly.sky property is set once, before any test in the class runs, so the
 * clock and weather start pinned. Tests that need the unpinned schedule or a forced clear sky
 * change weatherOverride or ShowClock.clear and restore them in finally.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import app.ghostly.resources.Res
import app.ghostly.ui.Tab
import app.ghostly.ui.theme.GhostlyTheme
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.junit.BeforeClass
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NightSceneTest {
    companion object {
        @JvmStatic @BeforeClass
        fun pinSky() { System.setProperty("ghostly.sky", "08:15,rain") }
    }

    @Test
    fun sceneDrawsHomeArtOverTheWater() {
        val time = mutableLongStateOf(0L)
        // A 400 by 700 scene at density 1, so the sampled coordinates are pixels.
        val scene = ImageComposeScene(400, 700, Density(1f)) {
            GhostlyTheme(0xFF8E7CFF, false, false) {
                CompositionLocalProvider(LocalAmbientTime provides time) {
                    NightScene(NightState(), OrbState.IDLE, Tab.HOME) {}
                }
            }
        }
        var img = scene.render(0)
        // Twenty frames 50 ms apart: ambient time in milliseconds, render time in nanoseconds.
        for (i in 1..20) { time.longValue = i * 50L; img = scene.render(i * 50_000_000L) }
        val bmp = Bitmap.makeFromImage(img)
        // The sleeping sentry's placeholder sits in the middle of the home art, far from the
        // near-black water colour the scene starts from.
        val c = bmp.getColor(200, 250)
        // Takes the red channel of the ARGB colour and requires it above 40.
        assertTrue((c shr 16 and 0xFF) > 40, "home art drawn, got ${Integer.toHexString(c)}")
        scene.close()
    }

    @Test
    fun pinnedSkyClockAndWeather() {
        // -Dghostly.sky=08:15,rain moves the wall clock to 08:15 and pins rain.
        assertTrue(abs(minuteOfDay(localWallClockMs()) - 495f) < 2f)
        assertEquals(WeatherNow(Weather.RAIN, 1f), weatherAt(0L))
        ShowClock.clear = true
        // ShowClock.clear overrides the pinned rain with clear weather at 0.
        try { assertEquals(WeatherNow(Weather.CLEAR, 0f), weatherAt(0L)) } finally { ShowClock.clear = false }
    }

    @Test
    fun weatherFadesInAtASlotEdge() {
        val pinned = weatherOverride
        // Without the pin, weatherAt follows the slot schedule that weatherOf gives as a kind and
        // intensity pair.
        weatherOverride = null
        try {
            // The first slot index where rain follows clear.
            val slot = (1L..10_000L).first { weatherOf(it).first == Weather.RAIN && weatherOf(it - 1).first == Weather.CLEAR }
            // 90 s into a rain slot after a clear one: half of the slot's intensity.
            val w = weatherAt(slot * WEATHER_SLOT_MS + 90_000L)
            assertEquals(Weather.RAIN, w.kind)
            assertEquals(weatherOf(slot).second * 0.5f, w.amount, 1e-4f)
            // 60 s into the clear slot before it, the weather is still clear.
            assertEquals(Weather.CLEAR, weatherAt((slot - 1) * WEATHER_SLOT_MS + 60_000L).kind)
        } finally { weatherOverride = pinned }
    }

    @Test
    fun daylightFollowsTheMinuteOfDay() {
        // Minute 780 is 13:00.
        val noon = dayLight(13 * 60f)
        assertEquals(1f, noon.day)
        assertTrue(noon.sunAlt > 0.9f)
        val midnight = dayLight(0f)
        assertEquals(0f, midnight.day)
        assertTrue(midnight.moonAlt > 0.5f && midnight.sunAlt < 0f)
        // At sunrise the light is golden.
        assertTrue(dayLight(SUNRISE_MIN.toFloat()).golden > 0.9f)
    }

    @Test
    fun resourcesReadAndClipsPlayOnce() = runBlocking {
        val wav = Res.readBytes("files/ban_ambient.wav")
        // A WAV file starts with the RIFF header.
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(200, Image.makeFromEncoded(Res.readBytes("drawable/sentry_awake.png")).width)
        val clip = animFileOf(Res.readBytes("drawable/wake.webp"), false, null)!!
        clip.start(1_000L)
        assertTrue(clip.isPlaying(1_500L))
        // A clip that does not loop, started at 1,000 ms, is playing at 1,500 ms and has stopped
        // by 1,900 ms.
        assertFalse(clip.isPlaying(1_000L + 3 * 300L))
        // A looping clip still reports playing at 1,000,000 ms, although it was never started.
        assertTrue(animFileOf(Res.readBytes("drawable/dance.webp"), true, null)!!.isPlaying(1_000_000L))
    }
}
