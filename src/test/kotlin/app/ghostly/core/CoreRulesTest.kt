/*
 * Tests pure rules that the shown code reaches without a network. Freeze.refused and Freeze.rules
 * turn cabinet refusals and freeze terms into a message, an optional link and lines of rules.
 * visibleProfiles filters profiles by what can be launched, and supportReport writes the
 * environment and state as text.
 */
package app.ghostly.core

import app.ghostly.core.account.CabinetException
import app.ghostly.core.account.Freeze
import app.ghostly.core.account.FreezeState
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.VpnState
import app.ghostly.desktop.DesktopPlatform
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Builds a refusal whose details hold only a url, with a fixed message.
     */
    private fun refusal(code: String, url: String) =
        CabinetException(code, buildJsonObject { put("url", JsonPrimitive(url)) }, "Нельзя")

    @Test
    fun freezeRefusalKeepsOnlyOurHttpsLinkForListedCodes() {
        val kept = Freeze.refused(refusal("no_device_id", "https://ghostly.example/cabinet"))
        assertEquals("Нельзя", kept.message)
        assertEquals("https://ghostly.example/cabinet", kept.url)
        // The link is dropped for plain http, for another host, and for a code outside the list.
        assertNull(Freeze.refused(refusal("no_device_id", "http://ghostly.example/cabinet")).url)
        assertNull(Freeze.refused(refusal("not_owner_device", "https://evil.example/")).url)
        assertNull(Freeze.refused(refusal("frozen", "https://ghostly.example/")).url)
    }

    @Test
    fun freezeRulesFollowDaysAndBudget() {
        // With nextDays 0 the first line uses freezeDays (21); the budget fields add a fourth line
        // with the total and the remainder.
        val budget = Freeze.rules(FreezeState(nextDays = 0, freezeDays = 21, budgetDays = 30, budgetLeftDays = 9))
        assertEquals("Заморозка длится 21 день и снимется сама", budget[0])
        assertEquals(4, budget.size)
        assertEquals("Всего до 30 дней заморозки за оплаченный срок, осталось 9", budget[3])
        // When nextDays is non-zero it wins over freezeDays: 3 days, not 7. Without budget fields
        // there are three lines.
        val plain = Freeze.rules(FreezeState(nextDays = 3, freezeDays = 7))
        assertEquals("Заморозка длится 3 дня и снимется сама", plain[0])
        assertEquals(3, plain.size)
        assertTrue(plain[2].contains("не чаще раза в сутки"))
        // The day count takes its plural form from the number: 21, 3 and 12 each get a different
        // word.
        assertEquals("Заморозка длится 12 дней и снимется сама", Freeze.rules(FreezeState(nextDays = 12))[0])
    }

    @Test
    fun visibleProfilesDropProfilesWithNothingToLaunch() {
        val ok = Server("1", "a", "h", 1, outbound = "{}")
        val bare = Server("2", "b", "h", 2)
        val profiles = listOf(
            Profile("p1", "mixed", servers = listOf(ok, bare)),
            Profile("p2", "dead", servers = listOf(bare)),
            Profile("p3", "empty"),
        )
        // A server without an outbound is dropped; a profile left with no servers by that is
        // hidden, but a profile that had none to begin with stays.
        val shown = profiles.visibleProfiles(AppSettings())
        assertEquals(listOf("p1", "p3"), shown.map { it.id })
        assertEquals(listOf(ok), shown[0].servers)
    }

    @Test
    fun supportReportListsEnvironmentAndState() {
        val platform = DesktopPlatform()
        val report = supportReport(platform, AppSettings(desktopMode = "tun", smartGuard = true), VpnState.Failed("x", retryable = true))
        // The first four lines come in this order: OS name and version, network type, core, then
        // mode.
        assertTrue(report.contains("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}\nNetwork: ${platform.networkType()}\nCore: xray\nMode: tun\n"))
        assertTrue(report.contains("VPN: failed (retryable=true)"))
        assertTrue(report.contains("Guard: true"))
    }
}
