/*
 * Runs each test against stubs/AccountServer.java, started as a child java process whose links
 * file holds one vless server named One. The process's first output line gives the port for the
 * ghostly.site property, which is set before any device is built. Each device is a
 * GhostlyController with its own home directory, which keeps their saved sessions apart. Tests
 * cover sign-in by subscription, pairing a second device, freezing, purchases and the one-time
 * trial, mostly by polling controller state with until.
 */
package app.ghostly.core.account

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.ghostly.core.GhostlyController
import app.ghostly.desktop.DesktopPlatform
import app.ghostly.desktop.DesktopVpn
import app.ghostly.ui.screens.cabinet.buyDevicesAndClose
import app.ghostly.ui.screens.cabinet.buyGbAndClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/** The cabinet of the controller as the desktop start builds it, against the stand-in account server. */
class CabinetTest {
    private lateinit var stub: Process
    private lateinit var site: String

    @Before
    fun start() {
        val links = File.createTempFile("links", ".txt").apply { writeText("vless://id@127.0.0.1:9?security=none#One\n") }
        stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/AccountServer.java", "0", links.path).start()
        // Blocks until the server prints its port.
        site = "http://127.0.0.1:" + stub.inputStream.bufferedReader().readLine()
        System.setProperty("ghostly.site", site)
    }

    @After
    fun end() {
        stub.destroy()
        // Cleared so that later tests do not reach a destroyed server.
        System.clearProperty("ghostly.site")
    }

    /** A device of its own (its own home), with the subscription [sub] imported when given. */
    private suspend fun device(sub: String?): GhostlyController {
        // A fresh directory per call makes each device a separate one, even with the same
        // subscription.
        System.setProperty("ghostly.home", Files.createTempDirectory("ghostly").toString())
        val c = GhostlyController(DesktopPlatform(), DesktopVpn)
        if (sub != null) {
            c.addSubscription("Страж", sub)
            // The import completes asynchronously; the device is returned only once the service's
            // own profile exists.
            until { c.ghostlyProfile() != null }
        }
        return c
    }

    /**
     * Polls every 50 ms and fails with a timeout after 10 s.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(50) }

    /**
     * Null whenever the cabinet is in any state other than SignedIn.
     */
    private fun signedIn(c: GhostlyController) = c.cabinet.ui.value as? CabinetUi.SignedIn

    @Test
    fun firstDeviceSignsInWithItsSubscriptionAnotherPairsInTheBot() = runBlocking {
        val sub = "$site/sub/own"
        val first = device(sub)
        first.cabinet.signInWithSubscription()
        until { signedIn(first) != null }
        assertEquals(sub, signedIn(first)!!.subs.single().url)
        assertTrue(signedIn(first)!!.sessions.single().current)
        assertTrue(first.cabinet.api.hasSession)

        val second = device(sub)
        second.cabinet.signInWithSubscription()
        // The second device with the same subscription is not signed in at once; it waits for
        // pairing with a code.
        until { second.cabinet.pairWait.value != null }
        second.cabinet.cancelPair()
        assertNull(second.cabinet.pairWait.value)
        // After cancelling, a new sign-in starts a new wait.
        second.cabinet.signInWithSubscription()
        until { second.cabinet.pairWait.value != null }
        val code = second.cabinet.pairWait.value!!.code
        assertTrue(Cabinet.pairBotUrl(code).endsWith("start=pair_$code"))
        // Confirms the pairing as the bot would, by a POST to the server.
        assertEquals(200, post("$site/bot/confirm?code=$code"))
        until { signedIn(second) != null }
        assertNull(second.cabinet.pairWait.value)
        // The paired device sees both sessions.
        assertEquals(2, signedIn(second)!!.sessions.size)

        // Freezing: refused on the paired device, done on the owner's within the budget.
        val s = signedIn(second)!!.subs.single()
        val refused = second.cabinet.freeze(s, Freeze.FREEZE) as FreezeResult.Refused
        assertTrue(refused.message.isNotEmpty())
        assertNull(refused.url)
        val done = first.cabinet.freeze(s, Freeze.FREEZE) as FreezeResult.Done
        // Fields are nextDays, freezeDays, budgetDays and budgetLeftDays: 7 frozen days out of a
        // 30-day budget leave 23.
        assertEquals(FreezeState(7, 7, 30, 23), done.state)
        assertTrue(Freeze.rules(done.state).last().endsWith("осталось 23"))
        // A second freeze while frozen is refused.
        assertTrue(first.cabinet.freeze(s, Freeze.FREEZE) is FreezeResult.Refused)
        // Unfreezing gives back the whole budget: 30.
        assertEquals(30, (first.cabinet.freeze(s, Freeze.UNFREEZE) as FreezeResult.Done).state.budgetLeftDays)
    }

    @Test
    fun purchasesOpenAPaymentAndStayUnpaid() = runBlocking {
        val c = device("$site/sub/own")
        c.cabinet.signInWithSubscription()
        until { signedIn(c) != null }
        val sub = signedIn(c)!!.subs.single()
        val outcome = mutableStateOf<Outcome?>(null)
        var closed = false
        // Each purchase leaves an outcome that is not ok, with a payment link on the site. The
        // close callback is not called.
        buyGbAndClose(c, sub, { closed = true }, mutableStateOf("reg"), mutableIntStateOf(50), outcome)
        assertFalse(outcome.value!!.ok)
        assertTrue(outcome.value!!.url!!.startsWith("$site/pay/"))
        buyDevicesAndClose(c, sub, { closed = true }, mutableStateOf(2 to 0), outcome)
        assertFalse(outcome.value!!.ok)
        assertFalse(closed)
        assertFalse(c.cabinet.renew(sub, c.cabinet.tariffs().first().id).ok)
    }

    @Test
    fun aDeviceWithoutASubscriptionTakesTheTrialOnce() = runBlocking {
        val c = device(null)
        c.cabinet.refresh()
        until { (c.cabinet.ui.value as? CabinetUi.SignedOut)?.anon != null }
        // A device without a subscription is signed out, with anonymous data marking the trial as
        // available.
        assertEquals(CabinetUi.Anon(true), (c.cabinet.ui.value as CabinetUi.SignedOut).anon)
        c.cabinet.trial()
        // The trial imports the service's profile with its single server and signs the device in.
        until { c.ghostlyProfile() != null }
        assertEquals("One", c.ghostlyProfile()!!.servers.single().name)
        assertTrue(signedIn(c) != null)
        c.cabinet.trial()
        // Taking the trial a second time sets a non-empty error.
        assertTrue(c.cabinet.error.value!!.isNotEmpty())
    }

    /**
     * Returns the response code, reading it before disconnecting.
     */
    private fun post(url: String): Int = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        responseCode.also { disconnect() }
    }
}
