package app.tordafen.service

import android.app.Application
import app.tordafen.data.blocklist.Blocklist
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A DNS query read from the tunnel is parsed, judged by the shipped rules and answered NXDOMAIN. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DnsFilterTest {
    @Before
    fun loadRules() = Blocklist.init(RuntimeEnvironment.getApplication())

    @Test
    fun blockedQueryGetsNxDomainBackToTheAskingPort() {
        val query = dnsQuery("www.bet365.com", srcPort = 40000)
        val q = DnsPacket.parseIpv4UdpDns(query, query.size)!!
        assertEquals("www.bet365.com", q.qname)
        assertTrue(Blocklist.matchesHost(q.qname, "FREE"))
        assertFalse(Blocklist.matchesHost("example.org", "FREE"))

        val reply = DnsPacket.buildNxDomainResponse(q)
        assertEquals(3, reply[20 + 8 + 3].toInt() and 0x0F)
        assertEquals(0x1234, u16(reply, 28))
        assertEquals(53, u16(reply, 20))
        assertEquals(40000, u16(reply, 22))
        assertArrayEquals(byteArrayOf(10, 0, 0, 2), reply.copyOfRange(16, 20))
        assertEquals(0, onesComplementSum(reply, 0, 20))
        // The reply's question is the query's, so the client can match it.
        assertArrayEquals(query.copyOfRange(40, query.size), reply.copyOfRange(40, reply.size))
    }

    @Test
    fun nonDnsAndBypassHosts() {
        val query = dnsQuery("example.org", srcPort = 5000)
        query[9] = 6 // TCP
        assertNull(DnsPacket.parseIpv4UdpDns(query, query.size))
        assertTrue(DnsGuard.isBypassHost("eu.dns.nextdns.io."))
        assertFalse(DnsGuard.isBypassHost("nextdns.io"))
    }

    private fun u16(b: ByteArray, off: Int) = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

    private fun onesComplementSum(b: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        for (i in off until off + len step 2) sum += u16(b, i)
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        return (sum.inv().toInt()) and 0xFFFF
    }

    /** An IPv4/UDP packet from 10.0.0.2:[srcPort] to 10.0.0.1:53 asking for [name]'s A record. */
    private fun dnsQuery(name: String, srcPort: Int): ByteArray {
        val dns = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
            for (label in name.split('.')) { write(label.length); write(label.toByteArray()) }
            write(byteArrayOf(0, 0, 1, 0, 1))
        }.toByteArray()
        return DnsPacket.wrapUdpIpv4(dns, byteArrayOf(10, 0, 0, 2), byteArrayOf(10, 0, 0, 1), srcPort, 53)
    }
}
