package app.ghostly.core.account

import kotlinx.serialization.Serializable

/**
 * Активная сессия владельца.
 * [current] — сессия, с которой авторизовано это устройство.
 */
@Serializable
data class Session(
    val id: String = "",
    val ua: String = "",
    val ip: String = "",
    val last: Long = 0,
    val current: Boolean = false,
    val kind: String = "",
)
