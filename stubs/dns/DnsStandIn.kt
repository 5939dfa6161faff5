/*
 * Stand-in for the public DNS resolvers (1.1.1.1, 8.8.8.8) that the VPN relays allowed queries to:
 * this machine reaches no outside network. A UDP server on a loopback port answers each query from
 * the table it holds: an A record for a name in [DnsStandIn.table], NXDOMAIN for any other name.
 * Starting it points the app's upstream setting (BlockerVpnService.UPSTREAM_PROPERTY) at it.
 */
package dns

import app.tordafen.service.BlockerVpnService
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class DnsStandIn private constructor(private val socket: DatagramSocket) {

    /** Name → the IPv4 address answered for it. */
    val table = ConcurrentHashMap(mapOf("example.org" to "192.0.2.10"))

    val address = "${InetAddress.getLoopbackAddress().hostAddress}:${socket.localPort}"

    init {
        Thread({
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { socket.receive(p) }.onFailure { return@Thread }
                answer(buf, p.length)?.let { runCatching { socket.send(DatagramPacket(it, it.size, p.socketAddress)) } }
            }
        }, "dns-stand-in").apply { isDaemon = true }.start()
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    private fun answer(q: ByteArray, n: Int): ByteArray? {
        if (n < 12) return null
        val labels = mutableListOf<String>()
        var p = 12
        while (p < n && q[p].toInt() != 0) {
            val len = q[p].toInt() and 0xFF
            if (len and 0xC0 != 0 || p + 1 + len > n) return null
            labels += String(q, p + 1, len, Charsets.US_ASCII)
            p += 1 + len
        }
        if (p + 5 > n) return null
        val isA = u16(q, p + 1) == 1
        val ip = table[labels.joinToString(".").lowercase()]
        val answers = if (ip != null && isA) 1 else 0
        return ByteArrayOutputStream().apply {
            write(q, 0, 2) // id
            write(0x81); write(if (ip == null) 0x83 else 0x80) // QR RD, RA, rcode NXDOMAIN or none
            write(byteArrayOf(0, 1, 0, answers.toByte(), 0, 0, 0, 0))
            write(q, 12, p + 5 - 12) // the question
            if (answers == 1) {
                write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
                ip!!.split('.').forEach { write(it.toInt()) }
            }
        }.toByteArray()
    }

    fun stop() = socket.close()

    companion object {
        /** One server per JVM, started on first use (the tunnel stand-in starts it). */
        val shared: DnsStandIn by lazy { start() }

        fun start(port: Int = 0): DnsStandIn =
            DnsStandIn(DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))).also {
                System.setProperty(BlockerVpnService.UPSTREAM_PROPERTY, it.address)
            }
    }
}
