package app.tordafen.data.blocklist

import android.content.Context
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A lista grande da Hagezi, em tamanho de produção.
 *
 * 1. Primeiro tenta ler a cópia guardada no aparelho ([loadFromDisk]) —
 *    assim a proteção funciona de imediato, sem rede.
 * 2. Depois descarrega a lista atualizada ([download]) de um espelho e
 *    substitui o ficheiro local.
 *
 * A lista vive num [DomainHashSet] em memória e lê-se por referência,
 * sem cópias.
 */
object BigBlocklist {

    private const val TAG = "PactoBigBlocklist"
    private const val FILE_NAME = "blocklist/hagezi-gambling.bin"

    /** Teto de segurança: nunca confiamos cegamente no tamanho da rede. */
    const val MAX_ENTRIES = 2_000_000

    /**
     * Menos do que isto é tratado como erro (página de erro a passar por
     * lista).
     */
    const val MIN_ENTRIES = 50_000

    /**
     * 60 MB is 62,914,560 bytes. Both the declared Content-Length and the bytes actually read are
     * checked against it.
     */
    private const val MAX_BYTES = 60L * 1024 * 1024 // 60 MB crus

    /** System property with a list URL to use in place of the public mirrors. */
    const val URL_PROPERTY = "tordafen.bigBlocklist.url"

    /**
     * Espelhos públicos, por ordem de preferência: o jsDelivr primeiro;
     * o raw do GitHub fica como reserva.
     */
    val SOURCE_URLS: List<String> get() = System.getProperty(URL_PROPERTY)?.let { listOf(it) } ?: listOf(
        "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/gambling-onlydomains.txt",
        "https://raw.githubusercontent.com/hagezi/dns-blocklists/main/wildcard/gambling-onlydomains.txt",
    )

    /**
     * download replaces the whole set from a background thread while matches may run on other
     * threads. The set is swapped by reference and never changed in place, so readers see either
     * the old set or the new one.
     */
    @Volatile
    var set: DomainHashSet = DomainHashSet.EMPTY
        internal set

    fun matches(host: String): Boolean = set.matchesSuffix(host)

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    /** Lê a cópia local, se existir. */
    fun loadFromDisk(ctx: Context) {
        val f = file(ctx)
        if (!f.exists()) return
        runCatching {
            DataInputStream(f.inputStream().buffered())
                .use { set = DomainHashSet.readFrom(it, MAX_ENTRIES) }
            Log.i(TAG, "Lista grande carregada do disco: ${set.size} domínios")
        }.onFailure {
            // Cópia corrompida: apaga para a próxima descarga a substituir.
            Log.w(TAG, "Ficheiro da lista grande inválido, a apagar: ${it.message}")
            // After a bad read the file is deleted, so hasLocalCopy becomes false and set keeps
            // whatever it held before.
            f.delete()
        }
    }

    fun hasLocalCopy(ctx: Context): Boolean = file(ctx).exists()

    /**
     * Descarrega, valida e persiste a lista. Devolve o número de
     * domínios em caso de sucesso, ou `null` se nenhum espelho servir.
     * Bloqueante — chamar fora do thread principal.
     */
    fun download(ctx: Context, client: OkHttpClient = defaultClient()): Int? {
        for (url in SOURCE_URLS) {
            val parsed = runCatching { fetch(client, url) }
                .onFailure { Log.w(TAG, "Falha a descarregar $url: ${it.message}") }
                .getOrNull() ?: continue

            // Não substituímos uma lista boa por uma anormalmente pequena.
            if (parsed.size < MIN_ENTRIES) {
                Log.w(TAG, "Lista de $url com só ${parsed.size} entradas — ignorada")
                continue
            }

            // This runs outside runCatching and before the assignment. If writing fails, the
            // exception leaves download and the in-memory set stays as it was.
            persist(ctx, parsed)
            set = parsed
            Log.i(TAG, "Lista grande atualizada: ${parsed.size} domínios de $url")
            return parsed.size
        }
        return null
    }

    private fun fetch(client: OkHttpClient, url: String): DomainHashSet {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Pacto-Android")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val body = response.body ?: error("sem corpo")
            val contentLength = body.contentLength()
            // -1 = desconhecido; positivo = o servidor declara o tamanho.
            if (contentLength > MAX_BYTES) error("resposta grande demais: $contentLength")

            // Corte duro nos bytes lidos: o Content-Length pode não ser
            // fiável, por isso limita-se também o que se lê de facto.
            val limited = LimitedInputStream(body.byteStream(), MAX_BYTES)
            return limited.bufferedReader().use { DomainHashSet.parse(it, MAX_ENTRIES) }
        }
    }

    private fun persist(ctx: Context, parsed: DomainHashSet) {
        val target = file(ctx)
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, target.name + ".tmp")
        // Writing to a .tmp file and then renaming means a crash mid-write leaves the previous
        // file intact instead of a truncated one.
        DataOutputStream(temp.outputStream().buffered()).use { parsed.writeTo(it) }
        // If renaming over the existing file fails, the old file is deleted and the rename is
        // tried again.
        if (!temp.renameTo(target)) {
            target.delete()
            temp.renameTo(target)
        }
    }

    private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Deixa passar no máximo [max] bytes e falha depois disso — defesa
     * contra respostas sem `Content-Length` fiável.
     */
    private class LimitedInputStream(
        private val inner: InputStream,
        private val max: Long,
    ) : FilterInputStream(inner) {
        private var read = 0L

        override fun read(): Int {
            if (read >= max) error("limite de tamanho excedido")
            val b = super.read()
            // EOF (-1) is not counted as a byte.
            if (b >= 0) read++
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (read >= max) error("limite de tamanho excedido")
            // Each read is clamped to the bytes left under max, so the running count never goes
            // past it.
            val n = super.read(b, off, minOf(len.toLong(), max - read).toInt())
            if (n > 0) read += n
            return n
        }
    }
}
