/*
 * Builds GhostlyController on DesktopPlatform and the DesktopVpn object, with the ghostly.home
 * property pointing at a temporary directory, then checks import, saving, refresh, connection,
 * retry, failover and the kill switch. Connections go to local sockets: listening accepts for the
 * whole test, while deadPort was bound and released at once, so nothing answers there.
 * Subscriptions come from stubs/SubscriptionServer.java, run as a child java process that prints
 * its port on its first output line. end disconnects every recorded controller, then closes the
 * socket and destroys the child process. DesktopVpn is one shared object, so its kill switch state
 * carries from test to test.
 */
package app.ghostly.core

import app.ghostly.core.sub.Subscription
import app.ghostly.core.vpn.VpnState
import app.ghostly.desktop.DesktopPlatform
import app.ghostly.desktop.DesktopVpn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64

/** The controller as the desktop start builds it, on the stand-in tunnel and subscription server. */
class ControllerTest {
    /**
     * Shared by every controller a test builds, which is how a second controller reads back what
     * the first saved.
     */
    private val home = Files.createTempDirectory("ghostly").toFile()
    private val listening = ServerSocket(0)
    /**
     * The port is free but unbound after use closes it, so connecting there is refused.
     */
    private val deadPort = ServerSocket(0).use { it.localPort }
    private val controllers = mutableListOf<GhostlyController>()
    private var stub: Process? = null

    private fun controller(): GhostlyController {
        // Set before each construction so the controller starts on this test's directory.
        System.setProperty("ghostly.home", home.path)
        return GhostlyController(DesktopPlatform(), DesktopVpn).also { controllers += it }
    }

    private fun link(port: Int, name: String) = "vless://id-$name@127.0.0.1:$port?security=none#$name"

    @After
    fun end() {
        controllers.forEach { it.disconnect() }
        listening.close()
        stub?.destroy()
    }

    @Test
    fun importedLinkIsSavedAndReadBackAtStart() {
        val c = controller()
        assertFalse(c.onboarded.value)
        assertFalse(c.addSubscription("Imported", "not a link"))
        // Of the two lines, only the vless one survives as a server: the reloaded profile lists
        // "One" alone.
        assertTrue(c.addSubscription("Imported", link(443, "One") + "\ntuic://x@h:1#Two"))
        assertTrue(c.onboarded.value)
        val again = controller().profiles.value.single()
        assertEquals(listOf("One"), again.servers.map { it.name })
        assertTrue(again.servers[0].outbound!!.contains("\"id\":\"id-One\""))
    }

    @Test
    fun subscriptionFromTheStubServerIsImportedAndRefreshed() = runBlocking {
        val links = File(home, "links.txt").apply { writeText(link(1001, "A") + "\n" + link(1002, "B") + "\n") }
        val java = File(System.getProperty("java.home"), "bin/java").path
        stub = ProcessBuilder(java, "stubs/SubscriptionServer.java", "0", links.path).start()
        // Blocks until the child process prints its port.
        val port = stub!!.inputStream.bufferedReader().readLine()
        val c = controller()
        assertTrue(c.addSubscription("Subscription", "http://127.0.0.1:$port/sub"))
        // Profiles fill in asynchronously after the import, so this waits up to 10 s for the first
        // non-empty list.
        val profile = withTimeout(10_000) { c.profiles.first { it.isNotEmpty() } }.single()
        assertEquals(listOf("A", "B"), profile.servers.map { it.name })
        links.writeText(link(1003, "C"))
        // The assertions right after it expect the new list already in place once refreshAll
        // returns.
        c.refreshAll()
        assertEquals(listOf("C"), c.profiles.value.single().servers.map { it.name })
        // Refreshing replaces the servers but keeps the profile's id.
        assertEquals(profile.id, c.profiles.value.single().id)
    }

    @Test
    fun jsonConfigsVmessInBase64AndWireguardLinksConnect() = runBlocking {
        val port = listening.localPort
        val config = """{"remarks":"JSON Oslo","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port,"users":[{"id":"x"}]}]}}]}"""
        val vmessJson = """{"v":"2","ps":"Fin Helsinki","add":"127.0.0.1","port":"$port","id":"u-1","net":"ws","tls":"tls","sni":"fin.example"}"""
        val vmess = "vmess://" + Base64.getEncoder().encodeToString(vmessJson.toByteArray())
        val c = controller()
        for (text in listOf(config, vmess, "wireguard://k%2B1%3D@127.0.0.1:$port?publickey=peer&address=10.0.0.2/32#WG")) {
            assertTrue(c.addSubscription("Imported", text))
        }
        val servers = c.profiles.value.flatMap { it.servers }
        assertEquals(listOf("JSON Oslo", "Fin Helsinki", "WG"), servers.map { it.name })
        assertEquals(config, servers[0].config)
        // The vmess JSON maps add, port, id, net, tls and sni onto the same outbound as the
        // equivalent vmess URI, whatever the name.
        assertEquals(c.server(servers[1].id)!!.outbound, Subscription.server("vmess://u-1@127.0.0.1:$port?type=ws&security=tls&sni=fin.example#x")!!.outbound)
        // The percent-encoded user info decodes to the key "k+1=".
        assertTrue(servers[2].outbound!!.contains(""""secretKey":"k+1=","address":["10.0.0.2/32"],"peers":[{"publicKey":"peer","endpoint":"127.0.0.1:$port"}]"""))
        c.retryAttempts = 1
        for (server in servers) {
            c.updateSettings { it.copy(selectedServerId = server.id) }
            c.connect()
            // Each server in turn is selected and connected, and Connected must name that server.
            assertEquals(server.id, (withTimeout(10_000) { c.state.first { it is VpnState.Connected } } as VpnState.Connected).serverId)
            c.disconnect()
        }
        // A subscription body that is an array of configs; one without remarks is named by its server.
        val body = File(home, "configs.json").apply { writeText("[$config, ${config.replace("\"remarks\":\"JSON Oslo\",", "")}]") }
        // The same server script is served a file of JSON configs, with the extra "plain"
        // argument.
        stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/SubscriptionServer.java", "0", body.path, "plain").start()
        assertTrue(c.addSubscription("Configs", "http://127.0.0.1:${stub!!.inputStream.bufferedReader().readLine()}/sub"))
        // The three earlier imports made three profiles, so the fourth, last in the list, is the
        // served one.
        val served = withTimeout(10_000) { c.profiles.first { it.size == 4 } }.last().servers
        assertEquals(listOf("JSON Oslo", "127.0.0.1:$port"), served.map { it.name })
    }

    @Test
    fun connectsToAListeningServerAndPingsIt() = runBlocking {
        val c = controller()
        c.addSubscription("Imported", link(listening.localPort, "Up"))
        c.retryAttempts = 1
        c.connect()
        val connected = withTimeout(10_000) { c.state.first { it is VpnState.Connected } } as VpnState.Connected
        assertEquals(c.selectedServer()!!.id, connected.serverId)
        val ping = withTimeout(10_000) { c.pings.first { it.isNotEmpty() } }
        assertNotNull(ping[connected.serverId]!!.ms)
        // After a successful connection the counter set to 1 above reads 0.
        assertEquals(0, c.retryAttempts)
        assertFalse(DesktopVpn.killSwitch.engaged.value)
        c.disconnect()
        assertEquals(VpnState.Idle, c.state.value)
    }

    @Test
    fun deadServerIsRetriedThenFailedOverToTheNext() = runBlocking {
        val c = controller()
        c.addSubscription("Imported", link(deadPort, "Down") + "\n" + link(listening.localPort, "Up"))
        c.connect()
        // Retrying the dead server before failing over takes longer, hence the 20 s limit.
        val connected = withTimeout(20_000) { c.state.first { it is VpnState.Connected } } as VpnState.Connected
        assertEquals("Up", c.server(connected.serverId)!!.name)
        // Failover also stores the working server as the selection.
        assertEquals(connected.serverId, c.settings.value.selectedServerId)
        assertFalse(DesktopVpn.killSwitch.engaged.value)
    }

    @Test
    fun givingUpLeavesTheKillSwitchEngagedAndSaysWhy() = runBlocking {
        val c = controller()
        c.updateSettings { it.copy(autoReconnect = false) }
        c.addSubscription("Imported", link(deadPort, "Down"))
        // Starts collecting events on another dispatcher before connect, so the first event cannot
        // be missed.
        val said = async(Dispatchers.IO) { withTimeout(10_000) { c.events.first() } }
        c.connect()
        assertTrue(withTimeout(10_000) { c.state.first { it is VpnState.Failed } }.let { (it as VpnState.Failed).retryable })
        assertTrue(said.await().startsWith("Не удалось подключиться"))
        assertTrue(DesktopVpn.killSwitch.engaged.value)
        assertEquals(0, c.retryAttempts)
    }

    @Test
    fun collectorActsOnFailureOnlyWhileTheUserWantsTheTunnel() = runBlocking {
        val c = controller()
        // emit is called directly, with no tunnel behind it, to test how the collector reacts to
        // each state.
        val collector = VpnStateCollector(c, CoroutineScope(Dispatchers.IO))
        collector.emit(VpnState.Failed("gone", true))
        // A failure while userWantsConnection is still false leaves the kill switch off.
        assertFalse(DesktopVpn.killSwitch.engaged.value)
        c.userWantsConnection = true
        c.failoverAttempts = 2
        collector.emit(VpnState.Failed("gone", false))
        assertTrue(DesktopVpn.killSwitch.engaged.value)
        collector.emit(VpnState.Connected("none"))
        assertFalse(DesktopVpn.killSwitch.engaged.value)
        assertEquals(0, c.failoverAttempts)
        // Connected clears the failover count and records no ping for the server id "none".
        assertNull(c.pings.value["none"])
    }
}
