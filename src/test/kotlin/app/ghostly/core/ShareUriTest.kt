/*
 * Tests ShareUri.parse on share links: how it splits and decodes user info, host, port, path,
 * query and fragment, and which inputs give null. It also tests guessPool's choice of pool from a
 * server name.
 */
package app.ghostly.core

import app.ghostly.core.link.ShareUri
import app.ghostly.core.model.POOL_RESERVE
import app.ghostly.core.model.POOL_WL
import app.ghostly.core.model.POOL_WL2
import app.ghostly.core.model.guessPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShareUriTest {
    @Test
    fun parsesUserInfoQueryAndFragment() {
        // User info ends at the last '@', and "%40" inside it decodes to '@'. The scheme is
        // lower-cased.
        val u = ShareUri.parse("VLESS://uuid%40x@a@example.com:443/p?type=ws&sni=&path=%2Fws#My%20key?serverDescription=z")!!
        assertEquals("vless", u.scheme)
        assertEquals("uuid@x@a", u.userInfo)
        assertEquals("example.com", u.host)
        assertEquals(443, u.port)
        assertEquals("/p", u.path)
        assertEquals("/ws", u.q("path"))
        // A query key with an empty value reads as null.
        assertNull(u.q("sni"))
        // The fragment is percent-decoded and ends at its own '?'.
        assertEquals("My key", u.fragment)
    }

    @Test
    fun keepsPlusInBase64UserInfo() {
        // '+' in user info stays '+' and does not become a space.
        assertEquals("YWVz+Zz0=", ShareUri.parse("ss://YWVz+Zz0=@h:1")!!.userInfo)
    }

    @Test
    fun parsesIpv6WithAndWithoutPort() {
        val u = ShareUri.parse("trojan://pw@[2001:db8::1]:8443?x=1")!!
        assertEquals("2001:db8::1", u.host)
        assertEquals(8443, u.port)
        // Brackets are removed from an IPv6 host; with no port the port is 0, while an unclosed
        // bracket gives null.
        assertEquals(0, ShareUri.parse("trojan://[::1]/path")!!.port)
        assertNull(ShareUri.parse("trojan://[::1:80"))
    }

    @Test
    fun multiPortOnlyWhenAsked() {
        assertNull(ShareUri.parse("hy2://h:203,220"))
        // With multi-port allowed, a range keeps its raw text and its first number as the port.
        val u = ShareUri.parse("hy2://h:20000-40000", true)!!
        assertEquals(20000, u.port)
        assertEquals("20000-40000", u.portRaw)
        assertNull(ShareUri.parse("hy2://h:20x", true))
    }

    @Test
    fun rejectsMalformed() {
        assertNull(ShareUri.parse("no scheme here"))
        assertNull(ShareUri.parse("://host:1"))
        // An empty port after the colon is malformed, not 0.
        assertNull(ShareUri.parse("vless://host:"))
    }

    @Test
    fun guessesPoolFromName() {
        assertEquals(POOL_RESERVE, guessPool("Белый список Резерв 2 · Может не работать"))
        // "Резерв" inside a longer word gives no pool, and "LTE" inside "VOLTE" gives none either.
        assertNull(guessPool("ПолуРезерв 2 · Может не работать x"))
        assertEquals(POOL_WL2, guessPool("Hy2 LTE"))
        // Word order does not matter for this pool.
        assertEquals(POOL_WL, guessPool("списки белые"))
        assertNull(guessPool("VOLTE Germany"))
    }
}
