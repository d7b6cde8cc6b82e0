package app.ghostly.core.account

/**
 * Состояние «ждём подтверждения в Telegram»: код привязки и момент начала ожидания.
 */
data class PairWait(val code: String, val startedAt: Long = Cabinet.now())
