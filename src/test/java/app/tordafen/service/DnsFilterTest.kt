/*
 * Checks the DNS filter's packet path without a running VPN: dnsQuery builds an IPv4/UDP query,
 * DnsPacket parses it, Blocklist judges the name and DnsPacket builds the reply. The reply's
 * fields are then read back at fixed offsets with u16. Those offsets assume a 20-byte IPv4 header
 * with no options and an 8-byte UDP header, so the DNS header starts at 28 and the question at 40.
 * The rules are loaded before each test, and every Blocklist call here needs that load to have run
 * first.
 */
package app.tordafen.service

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

/** A DNS query read from the tunnel is parsed, judged by the shipped rules and answered NXDOMAIN. */
@RunWith(RobolectricTestRunner::class)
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
        // Byte 31 is the DNS header's fourth byte. Its low four bits are the RCODE, and 3 is
        // NXDOMAIN.
        assertEquals(3, reply[20 + 8 + 3].toInt() and 0x0F)
        // The reply keeps the query's ID 0x1234 and swaps the ports: the source becomes 53 and the
        // destination becomes the asking port 40000.
        assertEquals(0x1234, u16(reply, 28))
        assertEquals(53, u16(reply, 20))
        assertEquals(40000, u16(reply, 22))
        // Bytes 16 to 19 are the IPv4 destination, which is the client that asked. Summing the
        // 20-byte IPv4 header, checksum field included, gives zero when the checksum is right.
        assertArrayEquals(byteArrayOf(10, 0, 0, 2), reply.copyOfRange(16, 20))
        assertEquals(0, onesComplementSum(reply, 0, 20))
        // The reply's question is the query's, so the client can match it.
        assertArrayEquals(query.copyOfRange(40, query.size), reply.copyOfRange(40, reply.size))
    }

    @Test
    fun servFailAndMalformedQueries() {
        val query = dnsQuery("example.org", srcPort = 5000)
        val q = DnsPacket.parseIpv4UdpDns(query, query.size)!!
        val reply = DnsPacket.buildServFailResponse(q)
        // 0x82 sets the recursion-available bit (0x80) and RCODE 2, which is SERVFAIL.
        assertEquals(0x82, reply[31].toInt() and 0xFF)
        // The UDP checksum covers the pseudo-header: summed with it, the datagram comes to zero.
        val udp = reply.copyOfRange(20, reply.size)
        // The pseudo-header is the source and destination addresses, a zero byte, protocol 17 and
        // the UDP length. A zero byte pads an odd-length datagram so the 16-bit sum never reads
        // past the end.
        val pseudo = reply.copyOfRange(12, 20) + byteArrayOf(0, 17) + reply.copyOfRange(24, 26) + udp + ByteArray(udp.size % 2)
        assertEquals(0, onesComplementSum(pseudo, 0, pseudo.size))
        // A reply (from port 53), a compressed name and a name cut short are not queries.
        val fromServer = DnsPacket.wrapUdpIpv4(query.copyOfRange(28, query.size), byteArrayOf(10, 0, 0, 1), byteArrayOf(10, 0, 0, 2), 53, 5000)
        assertNull(DnsPacket.parseIpv4UdpDns(fromServer, fromServer.size))
        // A label length byte with its two top bits set (0xC0) marks a compression pointer, and
        // the parser refuses it in a query.
        val compressed = query.copyOf().also { it[40] = 0xC0.toByte() }
        assertNull(DnsPacket.parseIpv4UdpDns(compressed, compressed.size))
        // Dropping the last 6 bytes removes the four type and class bytes, the root byte and the
        // name's last letter.
        assertNull(DnsPacket.parseIpv4UdpDns(query, query.size - 6))
    }

    @Test
    fun nonDnsAndBypassHosts() {
        val query = dnsQuery("example.org", srcPort = 5000)
        // Byte 9 of the IPv4 header is the protocol field.
        query[9] = 6 // TCP
        assertNull(DnsPacket.parseIpv4UdpDns(query, query.size))
        // A subdomain written with a trailing dot counts as a bypass host, while the bare domain
        // does not.
        assertTrue(DnsGuard.isBypassHost("eu.dns.nextdns.io."))
        assertFalse(DnsGuard.isBypassHost("nextdns.io"))
    }

    @Test
    fun anAppOfTheFreeListIsBlockedOnEveryTier() {
        for (tier in listOf("FREE", "PREMIUM")) assertTrue(tier, Blocklist.matchesPackage("com.rollbit.app", tier))
    }

    /**
     * Sums big-endian 16-bit words, folds any carries back into the low 16 bits and returns the
     * complement. len must be even, or the last step reads one byte past the range.
     */
    private fun onesComplementSum(b: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        for (i in off until off + len step 2) sum += u16(b, i)
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        return (sum.inv().toInt()) and 0xFFFF
    }

}

/** An IPv4/UDP packet from 10.0.0.2:[srcPort] to 10.0.0.1:53 asking for [name]'s A record. */
fun dnsQuery(name: String, srcPort: Int, id: Int = 0x1234): ByteArray {
    // The header is the ID, flags 0x0100 (recursion desired) and one question. After it come
    // length-prefixed labels, a zero root byte, type A (1) and class IN (1). A label's length is
    // its char count while its bytes are UTF-8, so names must be ASCII. A trailing dot would write
    // an empty label and end the name early.
    val dns = ByteArrayOutputStream().apply {
        write(byteArrayOf((id ushr 8).toByte(), id.toByte(), 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in name.split('.')) { write(label.length); write(label.toByteArray()) }
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()
    return DnsPacket.wrapUdpIpv4(dns, byteArrayOf(10, 0, 0, 2), byteArrayOf(10, 0, 0, 1), srcPort, 53)
}

/**
 * Reads the two bytes at off as one unsigned big-endian value, from 0 to 65535.
 */
fun u16(b: ByteArray, off: Int) = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
