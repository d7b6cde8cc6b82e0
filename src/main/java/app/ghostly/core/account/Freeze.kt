/*
 * Turns a server refusal into FreezeResult.Refused and builds the lines of text shown when
 * confirming a freeze. refused keeps the body's link only for listed error codes and https URLs
 * that GhostlyDomains accepts. rules chooses its wording by the state's budget.
 */
package app.ghostly.core.account

import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import kotlinx.serialization.json.JsonPrimitive

/**
 * Заморозка подписки: разбор отказа сервера и правила для подтверждения.
 * Ссылку на сайт из тела ошибки отдаём только для нашего домена ([GhostlyDomains]).
 */
object Freeze {
    const val UNFREEZE = "unfreeze"
    const val FREEZE = "freeze"
    const val STATUS = "status"

    /**
     * The body's url is kept only for these error codes; any other code drops it.
     */
    private val GO_TO_SITE = setOf("not_owner_device", "no_device_id")

    fun refused(e: CabinetException): FreezeResult.Refused {
        // With code no_device_id and an https link that isOurs accepts, the link is kept; a plain
        // http link gives null.
        val url = (e.body?.get("url") as? JsonPrimitive)?.content
            ?.takeIf { e.code in GO_TO_SITE && it.startsWith("https://") && GhostlyDomains.isOurs(it) }
        return FreezeResult.Refused(e.message.orEmpty(), url)
    }

    /** Правила заморозки для подтверждения. */
    fun rules(s: FreezeState): List<String> = buildList {
        // nextDays is used when positive, otherwise freezeDays: nextDays 0 and freezeDays 7 gives
        // 7.
        val days = s.nextDays.takeIf { it > 0 } ?: s.freezeDays
        add(tr("Заморозка длится {0} {1} и снимется сама", days, L10n.plural(s.nextDays.takeIf { it > 0 } ?: s.freezeDays, "день", "дня", "дней")))
        add(tr("Пока подписка заморожена, VPN не работает ни на одном устройстве, а её срок стоит на месте"))
        if (s.budgetDays > 0) {
            add(tr("Разморозить можно в любой момент: неиспользованные дни вернутся в запас. После окончания можно заморозить снова"))
            add(tr("Всего до {0} дней заморозки за оплаченный срок, осталось {1}", s.budgetDays, s.budgetLeftDays))
        } else {
            add(tr("Разморозить можно в любой момент. Новая заморозка — не чаще раза в сутки"))
        }
    }
}
