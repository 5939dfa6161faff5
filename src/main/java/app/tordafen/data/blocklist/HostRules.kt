package app.tordafen.data.blocklist

import java.io.BufferedReader

/**
 * Regras de bloqueio do servidor de DNS: **hosts exatos** (via
 * [DomainHashSet], com sufixos por domínio-pai) mais duas regras
 * aplicadas ao host inteiro:
 *
 * - [labels] — o host casa se alguma das suas labels for igual a uma
 *   das entradas.
 * - [substrings] — o host casa se contiver alguma das entradas.
 */
class HostRules(
    val domains: DomainHashSet,
    val labels: Set<String>,
    val substrings: List<String>,
) {
    /**
     * `true` se o host casar com **qualquer** das três regras, com
     * curto-circuito no primeiro match — a busca de substring só corre
     * depois de o hash de hosts e as labels falharem.
     */
    fun matches(host: String): Boolean {
        if (domains.matchesSuffix(host)) return true
        if (labels.isNotEmpty() && anyLabelIn(host, labels)) return true
        // Each entry is a full contains scan of host, so this check runs last.
        for (s in substrings) if (host.contains(s)) return true
        return false
    }

    companion object {
        val EMPTY = HostRules(DomainHashSet.EMPTY, emptySet(), emptyList())

        /**
         * `true` se alguma label de [host] estiver em [set].
         * Percorre as labels por índice sem alocar uma lista.
         */
        fun anyLabelIn(host: String, set: Set<String>): Boolean {
            var i = 0
            // For "a.bet.com" this checks "a", "bet" and "com". Empty labels from leading, doubled
            // or trailing dots are skipped by end > i. The loop ends once i passes host.length.
            while (i <= host.length) {
                val end = host.indexOf('.', i).let { if (it < 0) host.length else it }
                if (end > i && host.substring(i, end) in set) return true
                i = end + 1
            }
            return false
        }

        /**
         * Lê uma lista de itens: uma linha por item, linhas começadas
         * por `#` ignoradas, espaços à volta ignorados, minúsculas.
         */
        fun readList(reader: BufferedReader): List<String> =
            reader.lineSequence()
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .toList()
    }
}
