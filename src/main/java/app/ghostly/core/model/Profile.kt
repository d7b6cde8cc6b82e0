/*
 * A subscription (or a hand-added key list) and the servers it holds, and the result of one ping.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    val name: String,
    /** Subscription URL; null for keys imported by hand. */
    val url: String? = null,
    val servers: List<Server> = emptyList(),
    /** Reason the subscription server blocked this profile ("revoked", "expired"…), or null. */
    val block: String? = null,
    val updatedAt: Long = 0,
)

@Serializable
data class Server(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    /** The share link the server came from. */
    val link: String = "",
    /** A whole xray config, when the subscription gave one. */
    val config: String? = null,
    /** An xray outbound (JSON) built from the share link. */
    val outbound: String? = null,
    /** One of the POOL_ constants, or null. */
    val pool: String? = guessPool(name),
)

/** Round-trip time to a server in ms; null when it did not answer. */
@Serializable
data class Ping(val ms: Long?)

/** A block of one of our profiles, as the banner shows it: the profile's name and the block's reason. */
data class BlockExposure(val profile: String, val reason: String)
