/*
 * The account cabinet: sign-in (with this device's subscription or confirmed in the bot), the
 * trial, purchases and freezing, over the site's API; and the texts and links it builds.
 */
package app.ghostly.core.account

import app.ghostly.i18n.tr
import app.ghostly.ui.SITE_URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The cabinet for this device. [subscription] gives the URL of the device's own subscription;
 * [add] imports a subscription URL that the cabinet hands out (the trial's).
 */
class Cabinet(
    dir: File,
    private val subscription: () -> String?,
    private val add: (String) -> Unit,
) {
    val api = CabinetApi(dir)
    /** The running call: "auto", "trial", "pair"…; null when idle. */
    val busy = MutableStateFlow<String?>(null)
    val pairWait = MutableStateFlow<PairWait?>(null)
    val ui = MutableStateFlow<CabinetUi>(CabinetUi.SignedOut())
    /** The last refusal, for the screen. */
    val error = MutableStateFlow<String?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pairing: Job? = null

    /** Signs in with the device's subscription; a device that is not the first one pairs in the bot instead. */
    fun signInWithSubscription() {
        val url = subscription() ?: return
        call("auto") {
            try {
                api.token = api.post("auth/subscription", buildJsonObject { put("sub", url) }).str("token")
            } catch (e: CabinetException) {
                if (e.code != "not_first_device") throw e
                pair(url)
            }
        }
    }

    private fun pair(url: String) {
        val code = api.post("auth/pair", buildJsonObject { put("sub", url) }).str("code")
        pairWait.value = PairWait(code)
        pairing = scope.launch {
            while (pairWait.value?.code == code) {
                val token = api.get("auth/pair?code=$code").str("token")
                if (token.isNotEmpty()) {
                    api.token = token
                    pairWait.value = null
                    refresh()
                }
                delay(PAIR_POLL_MS)
            }
        }
    }

    fun cancelPair() {
        pairing?.cancel()
        pairWait.value = null
    }

    /** Starts the free trial and imports its subscription. */
    suspend fun trial() = withContext(Dispatchers.IO) {
        run("trial") {
            val got = api.post("trial", JsonObject(emptyMap()))
            api.token = got.str("token")
            add(got.str("sub"))
        }
    }

    /** Reloads what the screen shows. */
    fun refresh() = call(null) {}

    suspend fun tariffs(): List<Tariff> = withContext(Dispatchers.IO) {
        api.get("tariffs")["tariffs"]!!.jsonArray.map { Json.decodeFromJsonElement<Tariff>(it) }
    }

    suspend fun renew(sub: CabinetSub?, tariff: String): Outcome =
        buy("buy/renew", buildJsonObject { put("sub", sub?.id); put("tariff", tariff) })

    suspend fun buyGb(sub: CabinetSub, pool: String, gb: Int): Outcome =
        buy("buy/gb", buildJsonObject { put("sub", sub.id); put("pool", pool); put("gb", gb) })

    suspend fun buyDevices(sub: CabinetSub, n: Int): Outcome =
        buy("buy/devices", buildJsonObject { put("sub", sub.id); put("devices", n) })

    /** Freezes, unfreezes or asks the status ([Freeze.FREEZE], [Freeze.UNFREEZE], [Freeze.STATUS]). */
    suspend fun freeze(sub: CabinetSub, action: String): FreezeResult = withContext(Dispatchers.IO) {
        try {
            val body = api.post("freeze", buildJsonObject { put("sub", sub.id); put("action", action) })
            FreezeResult.Done(Json.decodeFromJsonElement<FreezeState>(body))
        } catch (e: CabinetException) {
            Freeze.refused(e)
        } catch (e: IOException) {
            FreezeResult.Refused(e.message.orEmpty(), null)
        }
    }

    /** A purchase: paid at once, or a payment page to open. */
    private suspend fun buy(path: String, body: JsonObject): Outcome = withContext(Dispatchers.IO) {
        try {
            val got = api.post(path, body)
            val paid = got["paid"]?.jsonPrimitive?.content == "true"
            Outcome(paid, if (paid) tr("Оплачено") else tr("Ждём оплату"), got.str("url").ifEmpty { null })
        } catch (e: Exception) {
            Outcome(false, e.message)
        }
    }

    private fun call(what: String?, block: () -> Unit) {
        scope.launch { run(what, block) }
    }

    private fun run(what: String?, block: () -> Unit) {
        busy.value = what
        error.value = null
        try {
            block()
            ui.value = if (api.hasSession) me() else signedOut()
        } catch (e: CabinetException) {
            if (e.code == "no_session") api.token = ""
            error.value = e.message
        } catch (e: IOException) {
            error.value = tr("Нет связи с сервером: {0}", e.message.orEmpty())
        } finally {
            busy.value = null
        }
    }

    private fun me(): CabinetUi.SignedIn {
        val got = api.get("me")
        return CabinetUi.SignedIn(
            got["subs"]!!.jsonArray.map { Json.decodeFromJsonElement<CabinetSub>(it) },
            got["sessions"]!!.jsonArray.map { Json.decodeFromJsonElement<Session>(it) },
        )
    }

    private fun signedOut() = CabinetUi.SignedOut(anon = CabinetUi.Anon(api.get("trial")["trial"]?.jsonPrimitive?.content == "true"))

    companion object {
        private const val PAIR_POLL_MS = 2_000L

        fun now(): Long = System.currentTimeMillis()

        /** Why the cabinet was opened, as a note over the sign-in; null when there is nothing to say. */
        fun reasonText(why: String?, bot: Boolean): String? = when {
            bot -> tr("Вход на этом устройстве подтверждает владелец в Telegram-боте")
            why == "renew" -> tr("Подписка закончилась: продлите её, и VPN снова заработает")
            else -> null
        }

        /** The bot's link that confirms pairing [code] for this device. */
        fun pairBotUrl(code: String): String = "https://t.me/$GHOSTLY_BOT?start=pair_$code"
    }
}

/** The site's account API under `SITE_URL/api/`; the session token and the device's id are kept in [dir]. */
class CabinetApi(private val dir: File) {
    private val tokenFile = File(dir, "session")
    private val device: String = File(dir, "device").let { f ->
        f.takeIf { it.exists() }?.readText() ?: UUID.randomUUID().toString().also { dir.mkdirs(); f.writeText(it) }
    }
    var token: String = tokenFile.takeIf { it.exists() }?.readText().orEmpty()
        set(value) {
            field = value
            dir.mkdirs()
            tokenFile.writeText(value)
        }
    val hasSession: Boolean get() = token.isNotEmpty()

    fun get(path: String): JsonObject = send("GET", path, null)

    fun post(path: String, body: JsonObject): JsonObject = send("POST", path, body)

    private fun send(method: String, path: String, body: JsonObject?): JsonObject {
        val http = URL("$SITE_URL/api/$path").openConnection() as HttpURLConnection
        http.requestMethod = method
        http.connectTimeout = 10_000
        http.readTimeout = 15_000
        http.setRequestProperty("X-Device", device)
        if (hasSession) http.setRequestProperty("Authorization", "Bearer $token")
        try {
            if (body != null) {
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json")
                http.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = http.responseCode in 200..299
            val text = (if (ok) http.inputStream else http.errorStream)?.bufferedReader()?.readText().orEmpty()
            val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            if (!ok) throw CabinetException(json?.str("code"), json, json?.str("message")?.ifEmpty { null } ?: "HTTP ${http.responseCode}")
            return json ?: JsonObject(emptyMap())
        } finally {
            http.disconnect()
        }
    }
}

@kotlinx.serialization.Serializable
data class Tariff(val id: String, val title: String, val price: String)

private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.content.orEmpty()
