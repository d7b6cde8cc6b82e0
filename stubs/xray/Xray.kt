/*
 * STAND-IN for the xray tunnel core, a host program that can't be had here. It reads the config
 * the app generates, really opens a TCP connection to the first outbound's address and port, or
 * its first peer's endpoint (and fails as the core would when that server can't be reached), then
 * listens on the config's socks and http inbounds and relays each accepted connection's bytes to
 * that server as a plain pipe.
 * It speaks none of the proxy or tunnel protocols.
 */
package xray

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object Xray {
    class Instance internal constructor(private val host: String, private val port: Int) : Closeable {
        val down = AtomicLong()
        val up = AtomicLong()
        internal val listeners = mutableListOf<ServerSocket>()

        internal fun serve(listener: ServerSocket) {
            listeners += listener
            thread(isDaemon = true) {
                while (!listener.isClosed) {
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        runCatching { Socket(host, port) }.onSuccess { remote ->
                            thread(isDaemon = true) { pipe(client.getInputStream(), remote.getOutputStream(), up, remote) }
                            pipe(remote.getInputStream(), client.getOutputStream(), down, client)
                        }.onFailure { client.close() }
                    }
                }
            }
        }

        override fun close() = listeners.forEach { it.close() }
    }

    /** Starts the core on [config]; throws [java.io.IOException] when the server does not answer. */
    fun start(config: String, timeoutMs: Int = 5_000): Instance {
        val root = Json.parseToJsonElement(config).jsonObject
        val out = root.getValue("outbounds").jsonArray.first().jsonObject.getValue("settings").jsonObject
        val target = (out["vnext"] ?: out["servers"])?.jsonArray?.first()?.jsonObject
        // A wireguard outbound names its server as its first peer's "host:port" endpoint.
        val endpoint = out["peers"]?.jsonArray?.first()?.jsonObject?.getValue("endpoint")?.jsonPrimitive?.content
        val host = target?.getValue("address")?.jsonPrimitive?.content ?: endpoint!!.substringBeforeLast(':').removeSurrounding("[", "]")
        val port = target?.getValue("port")?.jsonPrimitive?.int ?: endpoint!!.substringAfterLast(':').toInt()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        val core = Instance(host, port)
        try {
            for (inbound in root.getValue("inbounds").jsonArray.map { it.jsonObject }) {
                val listen = InetAddress.getByName(inbound.getValue("listen").jsonPrimitive.content)
                core.serve(ServerSocket(inbound.getValue("port").jsonPrimitive.int, 50, listen))
            }
        } catch (e: Exception) {
            core.close()
            throw e
        }
        return core
    }

    private fun pipe(from: InputStream, to: OutputStream, count: AtomicLong, closing: Socket) {
        val buf = ByteArray(16 * 1024)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                count.addAndGet(n.toLong())
            }
        }
        closing.close()
    }
}
