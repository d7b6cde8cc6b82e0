/*
 * Answers proxy authentication for the running LocalProxy on 127.0.0.1 with its user and password,
 * and for nothing else.
 */
package app.ghostly.core.vpn

import app.ghostly.core.xray.LocalProxy
import java.net.Authenticator
import java.net.PasswordAuthentication

object LoopbackAuthenticator {
    /** The proxy the tunnel runs now, set by the VPN; null when it is down. */
    @Volatile var proxy: LocalProxy? = null

    fun install() = Authenticator.setDefault(object : Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication? {
            val p = proxy ?: return null
            val user = p.user ?: return null
            if (requestorType != RequestorType.PROXY || requestingHost != p.listen) return null
            if (requestingPort != p.socksPort && requestingPort != p.httpPort) return null
            return PasswordAuthentication(user, p.pass.orEmpty().toCharArray())
        }
    })
}
