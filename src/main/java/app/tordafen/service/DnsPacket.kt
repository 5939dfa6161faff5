/*
 * Parses a raw IPv4 packet that carries a UDP DNS query to port 53, and builds an error reply to
 * it. The parser pulls out the addresses, ports, DNS ID and the first question. It returns them in
 * Parsed, together with a copy of the packet and the offsets of the DNS header and question. The
 * reply builders rely on those offsets: they copy the question bytes behind a new 12-byte header
 * and pass the result to wrapUdpIpv4. That function adds IPv4 and UDP headers with the addresses
 * and ports swapped, and fills in each checksum only after the rest of its header is written.
 */
package app.tordafen.service

import kotlin.text.Charsets

/**
 * Парсит сырой IPv4/UDP DNS-запрос и строит для него минимальный
 * IPv4/UDP DNS-ответ с кодом ошибки.
 */
object DnsPacket {

    /** NXDOMAIN — «домена не существует». */
    const val RCODE_NXDOMAIN = 3

    /**
     * Разобранный IPv4/UDP DNS-запрос. [raw] — копия входящего пакета длиной `length`.
     */
    data class Parsed(
        val ipHeaderLen: Int,
        val srcIp: ByteArray,
        val dstIp: ByteArray,
        val srcPort: Int,
        val dstPort: Int,
        val dnsId: Int,
        val qname: String,
        val qtype: Int,
        val qclass: Int,
        val dnsOffset: Int, // смещение старта DNS-заголовка в [raw]
        val questionLen: Int,
        val raw: ByteArray,
    )

    /** Возвращает null, если пакет — не IPv4/UDP на :53 либо DNS не парсится. */
    fun parseIpv4UdpDns(raw: ByteArray, length: Int): Parsed? {
        /**
         * 28 is the smallest possible size: a 20-byte IPv4 header plus an 8-byte UDP header.
         */
        if (length < 28) return null
        val vihl = raw[0].toInt() and 0xFF
        if (vihl ushr 4 != 4) return null
        /**
         * IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes; IP options move the UDP header
         * further in.
         */
        val ihl = (vihl and 0x0F) * 4
        if (ihl < 20 || ihl + 8 > length) return null
        val proto = raw[9].toInt() and 0xFF
        if (proto != 17) return null // только UDP
        val srcIp = raw.copyOfRange(12, 16)
        val dstIp = raw.copyOfRange(16, 20)
        val srcPort = ((raw[ihl].toInt() and 0xFF) shl 8) or (raw[ihl + 1].toInt() and 0xFF)
        val dstPort = ((raw[ihl + 2].toInt() and 0xFF) shl 8) or (raw[ihl + 3].toInt() and 0xFF)
        if (dstPort != 53) return null
        val dnsOffset = ihl + 8
        if (dnsOffset + 12 > length) return null
        val id = ((raw[dnsOffset].toInt() and 0xFF) shl 8) or (raw[dnsOffset + 1].toInt() and 0xFF)
        val qdcount = ((raw[dnsOffset + 4].toInt() and 0xFF) shl 8) or (raw[dnsOffset + 5].toInt() and 0xFF)
        /**
         * Only the first question is read, and any further questions are ignored.
         */
        if (qdcount < 1) return null
        // Парсим первый QNAME (без сжатия указателями — только метки с длиной-префиксом).
        var p = dnsOffset + 12
        val qname = StringBuilder()
        while (p < length) {
            val lab = raw[p].toInt() and 0xFF
            if (lab == 0) { p++; break }
            // If either top bit is set, the byte is a compression pointer or a reserved label
            // type, which this loop does not follow.
            if (lab and 0xC0 != 0) return null // сжатие в запросе — отбрасываем
            if (p + 1 + lab > length) return null
            if (qname.isNotEmpty()) qname.append('.')
            qname.append(String(raw, p + 1, lab, Charsets.US_ASCII))
            p += 1 + lab
            // The name is rejected as soon as its dotted text grows past 253 characters.
            if (qname.length > 253) return null
        }
        /**
         * This check also rejects a name with no terminating zero, because the loop then stops
         * with p equal to length.
         */
        if (p + 4 > length) return null
        val qtype = ((raw[p].toInt() and 0xFF) shl 8) or (raw[p + 1].toInt() and 0xFF)
        val qclass = ((raw[p + 2].toInt() and 0xFF) shl 8) or (raw[p + 3].toInt() and 0xFF)
        /**
         * The length is measured from the DNS header start, so it includes the 12 header bytes.
         * For the name "a.b" at dnsOffset 28, the name ends at 45 and questionLen is 49 - 28 = 21.
         */
        val questionLen = (p + 4) - dnsOffset
        return Parsed(
            ipHeaderLen = ihl,
            srcIp = srcIp,
            dstIp = dstIp,
            srcPort = srcPort,
            dstPort = dstPort,
            dnsId = id,
            qname = qname.toString(),
            qtype = qtype,
            qclass = qclass,
            dnsOffset = dnsOffset,
            questionLen = questionLen,
            raw = raw.copyOf(length),
        )
    }

    /** Строит IPv4/UDP DNS-ответ с NXDOMAIN для данного запроса. */
    fun buildNxDomainResponse(q: Parsed): ByteArray {
        // DNS-заголовок ответа (12): ID + флаги(0x8183: QR|RD|RA|RCODE=3) + QD=1 + AN=NS=AR=0.
        val question = q.raw.copyOfRange(q.dnsOffset + 12, q.dnsOffset + q.questionLen)
        // With the 21-byte example, the question slice is 21 - 12 = 9 bytes, so dns is 21 bytes
        // long.
        val dns = ByteArray(12 + question.size)
        dns[0] = (q.dnsId ushr 8).toByte(); dns[1] = (q.dnsId and 0xFF).toByte()
        // 0x81 sets the response and recursion-desired bits, and 0x80 sets recursion-available;
        // with RCODE 3 the second flag byte is 0x83.
        dns[2] = 0x81.toByte(); dns[3] = (0x80 or (RCODE_NXDOMAIN and 0x0F)).toByte()
        dns[4] = 0; dns[5] = 1 // QD = 1
        // AN, NS, AR уже нулевые
        System.arraycopy(question, 0, dns, 12, question.size)

        // Source and destination are swapped so the reply goes back to the querying socket.
        return wrapUdpIpv4(dns, q.dstIp, q.srcIp, q.dstPort, q.srcPort)
    }

    /** Строит IPv4/UDP DNS SERVFAIL-ответ. */
    fun buildServFailResponse(q: Parsed): ByteArray = buildErrorResponse(q, RCODE_SERVFAIL)

    const val RCODE_SERVFAIL = 2

    /**
     * Works like the NXDOMAIN builder, but the RCODE is masked to its low four bits, so 2 gives
     * 0x82 and 18 also gives 0x82.
     */
    fun buildErrorResponse(q: Parsed, rcode: Int): ByteArray {
        val question = q.raw.copyOfRange(q.dnsOffset + 12, q.dnsOffset + q.questionLen)
        val dns = ByteArray(12 + question.size)
        dns[0] = (q.dnsId ushr 8).toByte(); dns[1] = (q.dnsId and 0xFF).toByte()
        dns[2] = 0x81.toByte(); dns[3] = (0x80 or (rcode and 0x0F)).toByte()
        dns[4] = 0; dns[5] = 1
        System.arraycopy(question, 0, dns, 12, question.size)
        return wrapUdpIpv4(dns, q.dstIp, q.srcIp, q.dstPort, q.srcPort)
    }

    /** Обворачивает UDP-ответный payload в валидный IPv4-пакет (с чексуммами). */
    fun wrapUdpIpv4(
        payload: ByteArray,
        srcIp: ByteArray, dstIp: ByteArray,
        srcPort: Int, dstPort: Int,
    ): ByteArray {
        // A 21-byte DNS payload gives udpLen 29 and total 49.
        val udpLen = 8 + payload.size
        val total = 20 + udpLen
        val out = ByteArray(total)
        // IPv4-заголовок
        out[0] = 0x45.toByte()
        out[1] = 0
        out[2] = (total ushr 8).toByte(); out[3] = (total and 0xFF).toByte()
        out[4] = 0; out[5] = 0 // id
        // 0x40 in the flags byte sets Don't Fragment, with fragment offset zero.
        out[6] = 0x40.toByte(); out[7] = 0 // флаги DF, без фрагмента
        out[8] = 64 // ttl
        out[9] = 17 // proto UDP
        out[10] = 0; out[11] = 0 // чексумма = 0 для вычисления
        System.arraycopy(srcIp, 0, out, 12, 4)
        System.arraycopy(dstIp, 0, out, 16, 4)
        // The checksum is computed with bytes 10–11 still zero and covers only the 20-byte header.
        val ipCk = checksum(out, 0, 20)
        out[10] = (ipCk ushr 8).toByte(); out[11] = (ipCk and 0xFF).toByte()
        // UDP-заголовок
        val uo = 20
        out[uo] = (srcPort ushr 8).toByte(); out[uo + 1] = (srcPort and 0xFF).toByte()
        out[uo + 2] = (dstPort ushr 8).toByte(); out[uo + 3] = (dstPort and 0xFF).toByte()
        out[uo + 4] = (udpLen ushr 8).toByte(); out[uo + 5] = (udpLen and 0xFF).toByte()
        out[uo + 6] = 0; out[uo + 7] = 0 // чексумма так же
        System.arraycopy(payload, 0, out, uo + 8, payload.size)
        // This has to run after the payload is copied and the checksum field is zeroed, because
        // the sum covers the whole UDP segment.
        val udpCk = udpChecksum(out, srcIp, dstIp, uo, udpLen)
        out[uo + 6] = (udpCk ushr 8).toByte(); out[uo + 7] = (udpCk and 0xFF).toByte()
        return out
    }

    /**
     * Adds big-endian 16-bit words as a ones' complement sum and pads an odd trailing byte with a
     * zero low byte. A zero result is returned as 0xFFFF, because an all-zero UDP checksum field
     * means no checksum was computed.
     */
    private fun checksum(data: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        var i = off
        val end = off + len
        while (i + 1 < end) {
            sum += (((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)).toLong()
            i += 2
        }
        if (i < end) sum += (((data[i].toInt() and 0xFF) shl 8)).toLong()
        // The carry is folded back in, so 0x12345 becomes 0x2345 + 1 = 0x2346.
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        val r = (sum.inv().toInt()) and 0xFFFF
        return if (r == 0) 0xFFFF else r
    }

    private fun udpChecksum(
        packet: ByteArray, srcIp: ByteArray, dstIp: ByteArray, udpOff: Int, udpLen: Int,
    ): Int {
        // The pseudo-header holds the source IP, destination IP, a zero byte, protocol 17 and the
        // UDP length, and is followed by the UDP header and payload.
        val pseudoLen = 12 + udpLen
        val pseudo = ByteArray(pseudoLen)
        System.arraycopy(srcIp, 0, pseudo, 0, 4)
        System.arraycopy(dstIp, 0, pseudo, 4, 4)
        pseudo[8] = 0; pseudo[9] = 17
        pseudo[10] = (udpLen ushr 8).toByte(); pseudo[11] = (udpLen and 0xFF).toByte()
        System.arraycopy(packet, udpOff, pseudo, 12, udpLen)
        return checksum(pseudo, 0, pseudoLen)
    }
}
