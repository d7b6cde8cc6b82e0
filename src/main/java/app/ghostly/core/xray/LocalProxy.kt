/*
 * Holds the ports, bind address and optional credentials for a local proxy.
 */
package app.ghostly.core.xray

data class LocalProxy(
    val socksPort: Int,
    val httpPort: Int,
    val listen: String = "127.0.0.1",
    val user: String? = null,
    val pass: String? = null,
)
