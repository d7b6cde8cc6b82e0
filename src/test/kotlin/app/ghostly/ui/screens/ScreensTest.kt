/*
 * Drives the Servers and Settings Compose screens against a real GhostlyController built from the
 * desktop platform and VPN, and checks both what the screens show and what the controller's
 * settings hold after each click. The controller() helper gives each test its own controller with
 * a new temporary ghostly.home directory and two subscriptions holding three servers in all.
 * Test-side changes, such as writing pings into the controller's state, must show up on screen,
 * and screen clicks must show up in the controller's settings.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.Ping
import app.ghostly.desktop.DesktopPlatform
import app.ghostly.desktop.DesktopVpn
import app.ghostly.ui.theme.GhostlyTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** The Servers and Settings screens on the controller as the desktop start builds it. */
@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    /**
     * The property is set before the controller is constructed, so a fresh temporary directory is
     * in place when it starts. The first subscription holds one link (Alpha), and the second holds
     * two links separated by a newline (Beta and Gamma).
     */
    private fun controller(): GhostlyController {
        System.setProperty("ghostly.home", Files.createTempDirectory("ghostly").toString())
        return GhostlyController(DesktopPlatform(), DesktopVpn).apply {
            addSubscription("First", "vless://a@127.0.0.1:9?security=none#Alpha")
            addSubscription("Second", "vless://b@127.0.0.1:9?security=none#Beta\nvless://c@127.0.0.1:9?security=none#Gamma")
        }
    }

    @Test
    fun serversGroupActiveFirstStarPickAndShowPings() = runComposeUiTest {
        val c = controller()
        setContent { GhostlyTheme(0xFF00E68C, false, false) { ServersScreen(c, PaddingValues(), {}) } }
        // Reads the top edge, in root coordinates, of the first node with this text, so a smaller
        // value means higher on screen.
        fun top(text: String) = onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top
        // With nothing picked yet, the group added first sits above the second.
        assertTrue(top("FIRST") < top("SECOND"))
        // Picking selects the server, and its group moves to the top.
        onNodeWithText("Gamma").performClick()
        // The !! makes the test fail outright if the click left no server selected.
        assertEquals("Gamma", c.server(c.settings.value.selectedServerId!!)!!.name)
        // Lets recomposition and layout settle before bounds are read again.
        waitForIdle()
        assertTrue(top("SECOND") < top("FIRST"))
        // A ping reaches only its own row.
        c.pings.value = mapOf(c.profiles.value[0].servers[0].id to Ping(42))
        onNodeWithText("42 ms").assertExists()
        assertEquals(1, onAllNodesWithText("42 ms").fetchSemanticsNodes().size)
        // The star adds the server to the favourites group, and again removes it.
        onAllNodesWithContentDescription("Избранное", useUnmergedTree = true)[0].performClick()
        waitForIdle()
        assertEquals(1, c.settings.value.favorites.size)
        onNodeWithText("ИЗБРАННОЕ").assertExists()
        assertEquals(2, onAllNodesWithText("Beta").fetchSemanticsNodes().size)
        // Rows slide to their new places first.
        mainClock.advanceTimeBy(1_000)
        onAllNodesWithContentDescription("Избранное", useUnmergedTree = true)[0].performClick()
        assertTrue(c.settings.value.favorites.isEmpty())
    }

    @Test
    fun settingsRowsChangeTheirSettingsAndTheResetAsksTwice() = runComposeUiTest {
        val c = controller()
        setContent { GhostlyTheme(0xFF00E68C, false, false) { SettingsScreen(c, PaddingValues()) } }
        // Each row click flips or switches one setting. Sounds start on and the language starts as
        // "ru", the values the reset restores below.
        onNodeWithText("Звуки").performClick()
        assertFalse(c.settings.value.sounds)
        onNodeWithText("Язык").performClick()
        assertEquals("en", c.settings.value.language)
        onNodeWithText("Танцевать под музыку").performClick()
        assertTrue(c.settings.value.danceMusic)

        // A program added by path goes past the tunnel; its switch takes it back; removing forgets it.
        val exe = File.createTempFile("tool", ".exe")
        onNodeWithText("Программы мимо VPN").performClick()
        onNodeWithText("Добавить программу").performClick()
        onNodeWithText("Путь к файлу .exe").performTextInput(exe.path)
        onNodeWithText("Добавить").performClick()
        // Adding puts the path both in splitApps and in customAppPaths. The row's switch clears
        // only splitApps, and "Убрать" clears customAppPaths.
        assertEquals(setOf(exe.path), c.settings.value.splitApps)
        onNodeWithText(exe.name).performClick()
        assertTrue(c.settings.value.splitApps.isEmpty())
        assertEquals(setOf(exe.path), c.settings.value.customAppPaths)
        onNodeWithText("Убрать").performClick()
        assertTrue(c.settings.value.customAppPaths.isEmpty())

        onNodeWithText("← Назад").performClick()
        onNodeWithText("Дополнительно").performClick()
        // The first press only arms the reset: the language is still the "en" set earlier. Only
        // the click on the confirmation text restores the defaults.
        onNodeWithText("Сбросить настройки").performClick()
        assertEquals("en", c.settings.value.language)
        onNodeWithText("Нажмите ещё раз, чтобы сбросить").performClick()
        assertEquals("ru", c.settings.value.language)
        assertTrue(c.settings.value.sounds)
    }
}
