/*
 * The app's one controller: it keeps the saved settings and profiles, imports links and
 * subscriptions, drives the VPN (connect, retry, failover, kill switch, guard) from the VPN's own
 * state flow, pings servers and hands the UI its events.
 */
package app.ghostly.core

import app.ghostly.core.account.Cabinet
import app.ghostly.core.design.Design
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.sub.Subscription
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.Vpn
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

class GhostlyController(val platform: PlatformInfo, private val vpn: Vpn) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    private val settingsFile = File(platform.dataDir, "settings.json")
    private val profilesFile = File(platform.dataDir, "profiles.json")

    val _settings = MutableStateFlow(read(settingsFile) ?: AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()
    private var stored: List<Profile> = read(profilesFile) ?: emptyList()
    private val _profiles = MutableStateFlow(stored.visibleProfiles(_settings.value))
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()
    private val _onboarded = MutableStateFlow(_profiles.value.isNotEmpty())
    /** True once there is a profile to connect with. */
    val onboarded: StateFlow<Boolean> = _onboarded.asStateFlow()

    val state: StateFlow<VpnState> = vpn.state
    val traffic: StateFlow<Traffic> = vpn.traffic
    val pings = MutableStateFlow<Map<String, Ping>>(emptyMap())
    val design = Design()
    /** The accent picker's live preview, null when it is closed. */
    val accentPreview = MutableStateFlow<Long?>(null)
    val cabinet = Cabinet(File(platform.dataDir, "cabinet"), { ghostlyProfile()?.url }, { addSubscription(tr("Страж"), it) })
    /** Why the account was last opened ("renew"…), for the cabinet's note. */
    var accountReason: String? = null
        private set
    private val _openCabinet = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val openCabinet: SharedFlow<Unit> = _openCabinet
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** Texts for the toast. */
    val events: SharedFlow<String> = _events
    /** A send wakes the subscription refresh before its period ends. */
    val updateWake = Channel<Unit>(Channel.CONFLATED)

    var userWantsConnection = false
    var failoverAttempts = 0
    var retryAttempts = 0
    private var current: Server? = null
    private var guard: Job? = null

    init {
        scope.launch { vpn.state.collect(VpnStateCollector(this@GhostlyController, scope)) }
        scope.launch {
            while (true) {
                withTimeoutOrNull(UPDATE_PERIOD_MS) { awaitUpdateWake(this@GhostlyController) }
                if (_settings.value.autoUpdateSubs) refreshAll()
            }
        }
    }

    fun updateSettings(change: (AppSettings) -> AppSettings) {
        _settings.update(change)
        write(settingsFile, _settings.value)
    }

    fun haptic(kind: Haptic = Haptic.TAP, sound: Boolean = true) = platform.haptic(kind, sound && _settings.value.sounds)

    fun openAccount(why: String?) {
        accountReason = why
        _openCabinet.tryEmit(Unit)
    }

    /** The profile from the service's own subscription, if one was imported. */
    fun ghostlyProfile(): Profile? = profiles.value.firstOrNull { p -> p.url?.let(GhostlyDomains::isOurs) == true }

    /** Onboarding's import: the failure goes to the toast, as nothing else shows it. */
    fun import(text: String) {
        if (!addSubscription(tr("Импорт"), text)) _events.tryEmit(tr("Ссылка не распознана"))
    }

    /**
     * Adds share links at once, or starts fetching a subscription URL (its outcome comes as an
     * event). False when [text] holds neither.
     */
    fun addSubscription(name: String, text: String): Boolean {
        val input = text.trim()
        if (Subscription.isUrl(input)) {
            scope.launch {
                runCatching { fetched(Profile(UUID.randomUUID().toString(), name, input)) }
                    .onSuccess { if (put(it)) _events.emit(tr("Подписка добавлена")) else _events.emit(tr("В подписке нет серверов")) }
                    .onFailure { _events.emit(tr("Не удалось загрузить подписку: {0}", it.message.orEmpty())) }
            }
            return true
        }
        val servers = Subscription.servers(input).ifEmpty { return false }
        return put(Profile(UUID.randomUUID().toString(), name, null, servers, updatedAt = System.currentTimeMillis()))
    }

    private fun fetched(profile: Profile): Profile =
        profile.copy(servers = Subscription.servers(Subscription.fetch(profile.url!!)), updatedAt = System.currentTimeMillis())

    /** Saves [profile] in place of the one with its id or URL; true when it has servers to show. */
    @Synchronized
    private fun put(profile: Profile): Boolean {
        val i = stored.indexOfFirst { it.id == profile.id || (it.url != null && it.url == profile.url) }
        stored = if (i < 0) stored + profile else stored.toMutableList().also { it[i] = profile.copy(id = it[i].id) }
        write(profilesFile, stored)
        _profiles.value = stored.visibleProfiles(_settings.value)
        _onboarded.value = _profiles.value.isNotEmpty()
        return listOf(profile).visibleProfiles(_settings.value).any { it.servers.isNotEmpty() }
    }

    /** Re-fetches every subscription; one that fails keeps its servers. */
    suspend fun refreshAll() {
        for (p in stored.filter { it.url != null }) runCatching { fetched(p) }.onSuccess { put(it) }
    }

    fun server(id: String): Server? = profiles.value.flatMap { it.servers }.firstOrNull { it.id == id }

    /** The saved choice, else the first server. */
    fun selectedServer(): Server? =
        _settings.value.selectedServerId?.let(::server) ?: profiles.value.firstNotNullOfOrNull { it.servers.firstOrNull() }

    fun connect() {
        val server = selectedServer() ?: return
        userWantsConnection = true
        start(server)
    }

    private fun start(server: Server) {
        current = server
        vpn.start(server, _settings.value)
    }

    fun disconnect() {
        userWantsConnection = false
        vpn.stop()
        vpn.killSwitch.release()
    }

    suspend fun releaseKillSwitch() = releaseKillSwitchNow(vpn.killSwitch)

    fun engageKillSwitch() = vpn.killSwitch.engage()

    /** Times a TCP connect to each server; no answer in 3 s counts as no ping. */
    fun pingServers(list: List<Server>) {
        scope.launch {
            val got = list.map { s -> async { s.id to Ping(tcpPing(s)) } }.awaitAll()
            pings.update { it + got }
        }
    }

    /** Smart guard: while connected, a server that stops answering counts as a retryable failure. */
    fun startGuard() {
        guard?.cancel()
        if (!_settings.value.smartGuard) return
        guard = scope.launch {
            while (true) {
                delay(GUARD_PERIOD_MS)
                val s = current ?: break
                if (tcpPing(s) == null) onConnectionFailed(VpnState.Failed(tr("Сервер не отвечает"), true))
            }
        }
    }

    fun stopGuard() {
        guard?.cancel()
        guard = null
    }

    /** Retries the same server, then fails over to the next one in its profile, then gives up. */
    fun onConnectionFailed(failed: VpnState.Failed) {
        val s = _settings.value
        val server = current
        if (failed.retryable && s.autoReconnect && retryAttempts < MAX_RETRIES && server != null) {
            retryAttempts++
            scope.launch {
                delay(RETRY_DELAY_MS * retryAttempts)
                if (userWantsConnection) start(server)
            }
            return
        }
        val servers = profiles.value.firstOrNull { p -> p.servers.any { it.id == server?.id } }?.servers.orEmpty()
        val next = servers.getOrNull(servers.indexOfFirst { it.id == server?.id } + 1)
        if (s.autoFailover && next != null && failoverAttempts < MAX_FAILOVERS) {
            failoverAttempts++
            retryAttempts = 0
            updateSettings { it.copy(selectedServerId = next.id) }
            start(next)
            return
        }
        haptic(Haptic.FAILURE)
        _events.tryEmit(tr("Не удалось подключиться: {0}", failed.message))
    }

    fun supportReport(): String = supportReport(platform, _settings.value, state.value)

    private inline fun <reified T> read(file: File): T? =
        runCatching { json.decodeFromString<T>(file.readText()) }.getOrNull()

    private inline fun <reified T> write(file: File, value: T) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(value))
    }

    private fun tcpPing(server: Server): Long? = runCatching {
        val t = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(server.host, server.port), 3_000) }
        (System.nanoTime() - t) / 1_000_000
    }.getOrNull()

    private companion object {
        const val MAX_RETRIES = 2
        const val MAX_FAILOVERS = 3
        const val RETRY_DELAY_MS = 1_000L
        const val GUARD_PERIOD_MS = 30_000L
        const val UPDATE_PERIOD_MS = 6 * 3_600_000L
    }
}
