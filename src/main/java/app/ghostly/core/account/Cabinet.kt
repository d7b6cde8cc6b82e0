/*
 * The account cabinet: what the cabinet screen shows, and the texts and links it builds.
 */
package app.ghostly.core.account

import app.ghostly.i18n.tr

class Cabinet {
    companion object {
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
