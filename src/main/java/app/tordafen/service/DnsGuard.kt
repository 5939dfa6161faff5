package app.tordafen.service

/**
 * Распознаёт обращения к известным DoH-резолверам и к канареечному домену Firefox.
 */
object DnsGuard {

    /**
     * Канареечный домен, по которому Firefox проверяет, можно ли включать встроенный DoH.
     */
    const val FIREFOX_CANARY = "use-application-dns.net"

    /**
     * Хосты известных DoH-резолверов. Матч суффиксный ([isBypassHost]), поэтому
     * поддомены записей из списка (например `<id>.dns.nextdns.io`) тоже совпадают.
     */
    val DOH_HOSTS: Set<String> = setOf(
        // Firefox-канарейка
        FIREFOX_CANARY,
        // Google
        "dns.google", "dns.google.com", "dns64.dns.google",
        // Cloudflare
        "cloudflare-dns.com",
        // Quad9 — вся линейка
        "dns.quad9.net", "dns9.quad9.net", "dns10.quad9.net", "dns11.quad9.net",
        // OpenDNS / Cisco Umbrella
        "doh.opendns.com", "doh.familyshield.opendns.com", "dns.umbrella.com",
        // AdGuard
        "dns.adguard.com", "dns.adguard-dns.com", "dns-family.adguard.com", "dns-unfiltered.adguard.com",
        // NextDNS
        "dns.nextdns.io",
        // Прочие крупные
        "doh.cleanbrowsing.org",
        "doh.dns.sb", "dns.sb",
        "dns.mullvad.net", "doh.mullvad.net",
        "dns.controld.com", "freedns.controld.com",
        "doh.libredns.gr",
        "dns.alidns.com", "doh.pub",
        "dns.twnic.tw",
        "ordns.he.net",
        "dns0.eu",
        "doh.xfinity.com",
    )

    /** Нижний регистр, без завершающей точки. */
    fun normalize(host: String): String =
        host.trim().lowercase().trimEnd('.')

    /**
     * `false` для пустого `host`. Матчим как саму запись, так и все её
     * parent-суффиксы, так что `eu.dns.nextdns.io` совпадает с `dns.nextdns.io`.
     */
    fun isBypassHost(host: String): Boolean {
        // Normalizing can leave nothing, as with a blank or all-dot name, and an empty name is
        // never a match.
        val n = normalize(host)
        if (n.isEmpty()) return false
        var from = 0
        while (true) {
            // Each pass drops the leftmost label, so "eu.dns.nextdns.io" tries itself, then
            // "dns.nextdns.io", "nextdns.io" and "io"; the first pass skips the substring copy.
            val candidate = if (from == 0) n else n.substring(from)
            if (candidate in DOH_HOSTS) return true
            val dot = n.indexOf('.', from)
            // With no dot left, the last label has been tried and nothing shorter remains.
            if (dot < 0) return false
            from = dot + 1
        }
    }
}
