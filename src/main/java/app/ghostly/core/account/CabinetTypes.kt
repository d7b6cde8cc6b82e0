/*
 * What the cabinet's calls return and throw, and the states of its screen.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A refused call: the server's error [code] and the JSON [body] it came with. */
class CabinetException(val code: String?, val body: JsonObject?, message: String?) : Exception(message)

/** The result of a purchase: [ok] once it is paid; until then [url] is the payment page to open. */
data class Outcome(val ok: Boolean, val message: String? = null, val url: String? = null)

@Serializable
data class CabinetSub(val id: String, val url: String = "", val backupUrl: String = "", val until: String = "", val devices: Int = 1, val frozen: Boolean = false)

@Serializable
data class FreezeState(
    val nextDays: Int = 0,
    val freezeDays: Int = 0,
    val budgetDays: Int = 0,
    val budgetLeftDays: Int = 0,
)

sealed interface FreezeResult {
    data class Done(val state: FreezeState) : FreezeResult
    data class Refused(val message: String, val url: String?) : FreezeResult
}

sealed interface CabinetUi {
    /** [anon] is the offer for a device without a subscription; [Anon.trial] whether a trial is left. */
    data class SignedOut(val why: String? = null, val bot: Boolean = false, val anon: Anon? = null) : CabinetUi

    data class SignedIn(val subs: List<CabinetSub>, val sessions: List<Session>) : CabinetUi

    data class Anon(val trial: Boolean)
}
