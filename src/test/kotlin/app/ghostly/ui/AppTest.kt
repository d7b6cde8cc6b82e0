/*
 * Tests the root GhostlyApp under the Compose UI test clock, with a controller whose clipboard is
 * the clip field, and also drives the helpers behind the app's navigation directly. The UI tests
 * turn automatic clock advance off, so every wait moves the clock by hand through onAllText. The
 * remaining tests call collectOpenCabinet, cabinetRedirect, collectTabPeek and
 * disarmExitAfterDelay under runBlocking, using plain mutable states. Each controller gets its own
 * temporary home directory.
 */
package app.ghostly.ui

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.backhandler.BackEventCompat
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.ghostly.core.GhostlyController
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.desktop.DesktopPlatform
import app.ghostly.desktop.DesktopVpn
import app.ghostly.i18n.L10n
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.theme.GhostlyTheme
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

/** The root as the desktop start runs it. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    /**
     * Read by both clipboard members of the platform below, so a test sets it before clicking
     * paste.
     */
    private var clip = ""

    private fun controller(): GhostlyController {
        System.setProperty("ghostly.home", Files.createTempDirectory("ghostly").toString())
        val desktop = DesktopPlatform()
        // Every other PlatformInfo member is delegated to DesktopPlatform.
        val platform = object : PlatformInfo by desktop {
            override val clipboard = PlatformInfo.Clipboard { clip }
            override fun readClipboard(): String = clip
        }
        return GhostlyController(platform, DesktopVpn)
    }

    @Test
    fun onboardingUntilAnImportThenTheTabBarMoves() = runComposeUiTest {
        val c = controller()
        // The night scene animates for ever: frames advance by hand.
        mainClock.autoAdvance = false
        setContent { GhostlyApp(c) }
        // No profiles: onboarding; a clipboard that holds no link says so in the toast.
        clip = "no link here"
        onNodeWithText("Вставить ссылку из буфера").performClick()
        // A clipboard text without a link leaves the app on onboarding and shows this toast.
        waitUntil { onAllText("Ссылка не распознана") }
        clip = "vless://id@127.0.0.1:9?security=none#Home%20One"
        onNodeWithText("Вставить ссылку из буфера").performClick()
        // After a recognised link the app leaves onboarding and shows the home state.
        waitUntil { onAllText("Не подключено") }
        // The test window is wide: the desktop shell lists the tabs.
        onNodeWithText(Tab.SERVERS.title).performClick()
        waitUntil { onAllText("Home One") }
        onNodeWithText(Tab.SETTINGS.title).performClick()
        waitUntil { onAllText("Язык") }
        // The profile is not the service's own, so Account stays hidden.
        assertEquals(listOf(Tab.HOME, Tab.SERVERS, Tab.SETTINGS), visibleTabs(c, false))
    }

    @Test
    fun homeShowsTheSentryAgainAfterAnotherTabAndAnEnabledButtonItsFill() = runComposeUiTest {
        val c = controller()
        c.import("vless://id@127.0.0.1:9?security=none#One")
        mainClock.autoAdvance = false
        val enabled = mutableStateOf(false)
        setContent {
            GhostlyApp(c)
            // A separate themed button is composed alongside the app, so its fill can be captured
            // by tag.
            GhostlyTheme(0xFF00E68C, false, false) { AccentButton("Go", {}, Modifier.testTag("go"), enabled.value) }
        }
        // Samples the root image 120 px right of its centre.
        fun centre() = onRoot().captureToImage().toPixelMap().let { it[it.width / 2 + 120, it.height / 2] }
        mainClock.advanceTimeBy(2_000)
        val home = centre()
        onNodeWithText(Tab.SERVERS.title).performClick()
        mainClock.advanceTimeBy(2_000)
        onNodeWithText(Tab.HOME.title).performClick()
        mainClock.advanceTimeBy(2_000)
        // The red channel must match within 0.08 after leaving home and returning, which allows
        // for the scene's animation.
        assertEquals(home.red, centre().red, 0.08f)
        // Enabled, the button shows the accent fill behind its label.
        enabled.value = true
        mainClock.advanceTimeBy(100)
        // Samples a pixel near the button's left edge, inside the fill.
        val fill = onNodeWithTag("go").captureToImage().toPixelMap()[4, 20]
        // The sample must match the accent passed to the theme: high green, low red.
        assertTrue(fill.green > 0.8f && fill.red < 0.2f)
    }

    @Test
    fun theLanguageRowTurnsTheTextsIntoEnglishAndBack() = runComposeUiTest {
        val c = controller()
        c.import("vless://id@127.0.0.1:9?security=none#One")
        mainClock.autoAdvance = false
        setContent { GhostlyApp(c) }
        onNodeWithText(Tab.SETTINGS.title).performClick()
        waitUntil { onAllText("Язык") }
        onNodeWithText("Язык").performClick()
        // The setting changes at once; the texts change only after the clock moves, hence the
        // wait.
        assertEquals("en", c.settings.value.language)
        waitUntil { onAllText("Language") }
        onNodeWithText("Home").assertExists()
        // While the language is en, plural returns the English word, whatever Russian forms it is
        // given.
        assertEquals("days", L10n.plural(5, "день", "дня", "дней"))
        onNodeWithText("Language").performClick()
        waitUntil { onAllText("Язык") }
        onNodeWithText("Главная").assertExists()
    }

    private fun androidx.compose.ui.test.ComposeUiTest.onAllText(text: String): Boolean {
        // Moves the frozen clock by 100 ms each time it is polled, then reports whether a node
        // with the text exists instead of throwing.
        mainClock.advanceTimeBy(100)
        return runCatching { onNodeWithText(text).assertExists() }.isSuccess
    }

    @Test
    fun openingTheCabinetOverlaysBeforeOnboardingAndForcesTheAccountTabAfter() = runBlocking {
        val c = controller()
        val forced = mutableStateOf(false)
        val tab = mutableStateOf(Tab.HOME)
        val overlay = mutableStateOf(false)
        val job = launch { collectOpenCabinet(c, forced, tab, overlay) }
        // Lets the launched collector start before openAccount, so the request is not missed.
        yield()
        c.openAccount("renew")
        while (!overlay.value) yield()
        // Before onboarding, the cabinet opens as an overlay and the tab stays HOME.
        assertEquals(Tab.HOME, tab.value)
        c.import("vless://id@127.0.0.1:9?security=none#One")
        // Passes a state holding the onboarded value as it is after the import.
        cabinetRedirect(c.onboarded.let { f -> mutableStateOf(f.value) }, overlay, forced, tab)
        assertFalse(overlay.value)
        assertEquals(Tab.ACCOUNT, tab.value)
        assertTrue(Tab.ACCOUNT in visibleTabs(c, forced.value))
        // The collector never finishes by itself, and runBlocking would wait for it.
        job.cancel()
    }

    @Test
    fun backPeeksAtHomeThenGoesThereAndArmedExitDisarms() = runBlocking {
        val peek = mutableFloatStateOf(0f)
        val tab = mutableStateOf(Tab.SETTINGS)
        val seen = mutableListOf<Float>()
        // Wraps the progress values 0.3 and 0.8 as left-edge back events, and records the peek
        // after each emit returns, that is, after collectTabPeek has handled the event.
        collectTabPeek(flowOf(0.3f, 0.8f).let { f -> kotlinx.coroutines.flow.flow { f.collect { emit(BackEventCompat(0f, 0f, it, BackEventCompat.EDGE_LEFT)); seen += peek.floatValue } } }, peek, tab)
        assertEquals(listOf(0.3f, 0.8f), seen)
        // Once the gesture flow completes, the peek returns to 0 and the tab becomes HOME.
        assertEquals(0f, peek.floatValue)
        assertEquals(Tab.HOME, tab.value)
        val armed = mutableStateOf(true)
        // Returns only after it has cleared the flag.
        disarmExitAfterDelay(armed)
        assertFalse(armed.value)
    }
}
