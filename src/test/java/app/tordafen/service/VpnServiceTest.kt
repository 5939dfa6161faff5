package app.tordafen.service

import android.content.Context
import app.tordafen.data.blocklist.Blocklist
import dns.DnsStandIn
import java.net.DatagramPacket
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tunnel.TunnelStandIn

/** The VPN as the system runs it: queries read from the tunnel are blocked or relayed upstream. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Sends [packet] into the tunnel as an app would, and returns the tunnel's next packet. */
    private fun ask(packet: ByteArray): ByteArray {
        // receive throws once the 8000 ms timeout passes, so a packet that gets no reply fails ask
        // instead of hanging the test.
        val s = TunnelStandIn.hostEnd!!.socket().apply { soTimeout = 8000 }
        s.send(DatagramPacket(packet, packet.size))
        val p = DatagramPacket(ByteArray(1500), 1500)
        s.receive(p)
        return p.data.copyOf(p.length)
    }

    /**
     * This is the low four bits of the DNS header's fourth byte, which sits after 28 bytes of IPv4
     * and UDP headers.
     */
    private fun rcode(reply: ByteArray) = reply[31].toInt() and 0x0F

    private fun start() = Robolectric.buildService(BlockerVpnService::class.java).create().startCommand(0, 1)

    @Test
    fun blocksGamblingRelaysTheRestAndDropsNonDns() {
        DnsStandIn.shared.table["fuq.com"] = "192.0.2.20"
        val vpn = start()
        assertTrue(BlockerVpnService.isRunning())
        val shield = posted(ctx, 1001)!!
        assertEquals("Pacto — proteção ativa", shield.title())

        assertEquals(3, rcode(ask(dnsQuery("www.bet365.com", 40000))))
        assertEquals(3, rcode(ask(dnsQuery("dns.google", 40001))))
        // A TCP packet gets no answer: the next packet out is the answer to the next query.
        TunnelStandIn.hostEnd!!.write(ByteBuffer.wrap(dnsQuery("example.org", 40002).also { it[9] = 6 }))
        val reply = ask(dnsQuery("example.org", 40003, id = 0x4321))
        assertEquals(0, rcode(reply))
        assertEquals(0x4321, u16(reply, 28))
        assertEquals(40003, u16(reply, 22))
        assertArrayEquals(byteArrayOf(10, 0, 0, 1), reply.copyOfRange(12, 16))
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 10), reply.copyOfRange(reply.size - 4, reply.size))
        // Adult blocking is off by default: an adult name is relayed.
        assertEquals(0, rcode(ask(dnsQuery("fuq.com", 40004))))

        vpn.destroy()
        assertFalse(BlockerVpnService.isRunning())
        // commit writes synchronously, so the restarted service reads the new value.
        ctx.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE).edit().putBoolean("adult_block_enabled", true).commit()
        val adult = start()
        assertEquals(3, rcode(ask(dnsQuery("fuq.com", 40005))))
        assertEquals("Bloqueando sites de apostas e de conteúdo adulto.",
            posted(ctx, 1001)!!.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        adult.destroy()
    }

    @Test
    fun shieldTitleTellsTheTier() {
        assertEquals("Pacto — proteção ativa", ShieldNotificationCopy.title(null))
        assertEquals("Pacto — proteção básica ativa", ShieldNotificationCopy.title("FREE"))
        assertEquals("Pacto PREMIUM — proteção completa ativa", ShieldNotificationCopy.title("PREMIUM"))
    }
}
