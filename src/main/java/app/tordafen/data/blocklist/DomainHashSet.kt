package app.tordafen.data.blocklist

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * Conjunto de domínios guardado em 8 bytes por entrada (hash de 64 bits)
 * em vez de Strings — a lista de produção tem demasiados domínios para
 * um `HashSet<String>` no heap do aparelho.
 *
 * Formato em disco (big-endian, gerado por [writeTo]):
 *   int  MAGIC
 *   int  count
 *   long hash × count   (ordenados, sem duplicados)
 */
class DomainHashSet private constructor(private val hashes: LongArray) {

    val size: Int get() = hashes.size

    /** `true` se o host inteiro estiver na lista (sem domínios-pai). */
    fun containsExact(domain: String): Boolean =
        hashes.binarySearch(hash(domain, from = 0)) >= 0

    /**
     * `true` se o host **ou qualquer domínio-pai** dele estiver na
     * lista. É a regra de bloqueio do servidor de DNS: bloquear
     * `casino.com` apanha `www.casino.com` e `api.casino.com`.
     *
     * Os hashes dos sufixos são calculados a partir de um índice no
     * host — nenhuma String intermédia é alocada por consulta.
     */
    fun matchesSuffix(host: String): Boolean {
        if (hashes.isEmpty()) return false
        var from = 0
        while (true) {
            if (hashes.binarySearch(hash(host, from)) >= 0) return true
            val next = host.indexOf('.', from)
            // A trailing dot ends the walk before an empty suffix would be hashed.
            if (next < 0 || next == host.length - 1) return false
            from = next + 1
        }
    }

    fun writeTo(out: DataOutputStream) {
        out.writeInt(MAGIC)
        out.writeInt(hashes.size)
        for (h in hashes) out.writeLong(h)
    }

    /** Acumula hashes e ordena/deduplica uma vez, no fim. */
    private class Builder {
        var count = 0
        var arr = LongArray(1024)
        fun add(d: String) {
            if (count == arr.size) arr = arr.copyOf(arr.size * 2)
            arr[count++] = hash(d, 0)
        }
        fun build(): DomainHashSet {
            var a = arr.copyOf(count)
            a.sort()
            // Remove duplicados.
            var w = 0
            for (r in a.indices) {
                // a[r] is kept only when it differs from the last kept value. After sorting, this
                // leaves strictly increasing hashes, which readFrom requires.
                if (w == 0 || a[r] != a[w - 1]) a[w++] = a[r]
            }
            if (w != a.size) a = a.copyOf(w)
            return DomainHashSet(a)
        }
    }

    companion object {
        private const val MAGIC = 0x50414354 // "PACT"

        val EMPTY = DomainHashSet(LongArray(0))

        /** FNV-1a sobre `s[from..]`, seguido de um finalizador do splitmix64. */
        fun hash(s: String, from: Int): Long {
            // The file holds only hashes and MAGIC never changes. Changing this function makes
            // saved files load without error but match nothing.
            var h = -3750763034362895579L                // offset basis do FNV-1a
            for (i in from until s.length) {
                h = (h xor s[i].code.toLong()) * 1099511628211L   // FNV prime
            }
            // Finalizador (mix do splitmix64).
            h = (h xor (h ushr 30)) * -4658895280553007687L
            h = (h xor (h ushr 27)) * -7723592293110705685L
            h = h xor (h ushr 31)
            return h
        }

        fun of(domains: Iterable<String>): DomainHashSet = Builder().apply {
            // Unlike parse's default, of keeps single-label names.
            for (d in domains) normalizeEntry(d, allowSingleLabel = true)?.let { add(it) }
        }.build()

        /**
         * Lê uma lista em formato de domínios — uma entrada por linha,
         * tolerando comentários e os prefixos de cada origem (`0.0.0.0`,
         * `127.0.0.1`, `||…^`). Para em [maxEntries] entradas para nunca
         * guardar mais do que o teto.
         */
        fun parse(
            reader: BufferedReader,
            maxEntries: Int,
            allowSingleLabel: Boolean = false,
        ): DomainHashSet {
            val builder = Builder()
            while (true) {
                val line = reader.readLine() ?: break
                val entry = normalizeEntry(line, allowSingleLabel) ?: continue
                builder.add(entry)
                // count includes duplicates, so repeated lines still use up the maxEntries cap.
                if (builder.count >= maxEntries) break
            }
            return builder.build()
        }

        fun readFrom(input: DataInputStream, maxEntries: Int): DomainHashSet {
            if (input.readInt() != MAGIC) throw IOException("ficheiro de lista inválido")
            val count = input.readInt()
            // The count is checked before allocating, so a bad header can ask for at most
            // maxEntries × 8 bytes (16 MB at 2,000,000).
            if (count < 0 || count > maxEntries) {
                throw IOException("tamanho de lista inválido: $count")
            }
            val arr = LongArray(count)
            for (i in arr.indices) arr[i] = input.readLong()
            // O formato exige ordenação; um ficheiro adulterado poderia
            // partir a busca binária em silêncio.
            for (i in 1 until arr.size) {
                // Strictly increasing order rejects duplicates as well as disorder.
                if (arr[i - 1] >= arr[i]) throw IOException("lista não ordenada")
            }
            return DomainHashSet(arr)
        }

        /**
         * Extrai o domínio de uma linha de lista em qualquer destes
         * formatos:
         *
         * - domínio simples:        `bet365.com`
         * - hosts-file:             `0.0.0.0 casa-de-apostas.com`
         * - AdBlock/uBlock:         `||bet365.com^`
         * - wildcard:               `*.bet365.com`
         * - comentários:            linhas `#` ou `!` (puros), ou `#`
         *   em fim de linha
         *
         * Devolve `null` em linhas vazias, comentários e sintaxe que não
         * é um domínio bloqueável. Rejeita nomes de uma só label, salvo
         * com [allowSingleLabel], e sempre `localhost` e `0.0.0.0`.
         */
        fun normalizeEntry(raw: String, allowSingleLabel: Boolean): String? {
            var line = raw.trim()
            if (line.isEmpty() || line[0] == '#' || line[0] == '!') return null
            // Comentário em fim de linha: corta a partir do `#`.
            val commentStart = line.indexOf('#', 0)
            if (commentStart > 0) line = line.substring(0, commentStart).trim()
            // Prefixos de hosts-file / uBlock / AdBlock.
            if (line.startsWith("0.0.0.0 ") || line.startsWith("127.0.0.1 ")) {
                line = line.substringAfter(' ').trim()
            }
            // Example: "||Bet365.com^$third-party" becomes "Bet365.com" here, then "bet365.com"
            // after lowercasing.
            if (line.startsWith("||")) line = line.removePrefix("||").substringBefore('^')
            // `*.domínio.pt` ou pontos nas pontas — limpa antes de normalizar.
            line = line.removePrefix("*.").trim('.')
            line = line.lowercase()
            // 253 is the maximum length of a DNS name in text form.
            if (line.isEmpty() || line.length > 253) return null
            // Aceita apenas labels DNS plausíveis.
            for (c in line) {
                val ok = c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '.'
                if (!ok) return null
            }
            if (line.contains("..")) return null
            // Single-label sem TLD: rejeita, a menos que o caller passe
            // `allowSingleLabel = true`.
            if (!allowSingleLabel && '.' !in line) return null
            if (line == "0.0.0.0" || line == "localhost") return null
            return line
        }
    }
}
