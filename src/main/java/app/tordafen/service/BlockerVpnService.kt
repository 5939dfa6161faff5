package app.tordafen.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import app.tordafen.MainActivity
import app.tordafen.data.blocklist.BlockCategory
import app.tordafen.data.blocklist.Blocklist

import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore

/**
 * VpnService que intercepta DNS via TUN interface virtual. Forward DNS real
 * pra upstreams públicos quando o host não está bloqueado.
 */
class BlockerVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    private var loop: Job? = null
    /**
     * Uncaught coroutine failures are only logged. With SupervisorJob, one failed launch in scope
     * does not cancel the others.
     */
    private val exHandler = CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "Coroutine crash (ignorado): ${e.message}", e)
    }
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + exHandler)

    /** Limita o número de coroutines de relay DNS simultâneas (16). */
    internal val relaySemaphore = Semaphore(16)

    /** Cache em memória atualizado a cada pacote DNS processado.
     *  Lemos do prefs no máximo a cada [PREF_REFRESH_INTERVAL_MS] (30s) pra
     *  não bater I/O em todo pacote. Updates do user veem em <30s. */
    @Volatile private var cachedTier: String = "PREMIUM"
    @Volatile private var cachedCategories: Set<BlockCategory> =
        setOf(BlockCategory.GAMBLING)
    @Volatile private var knownTier: String? = null
    private var lastPrefRefresh: Long = 0L

    /** Lê tier + categorias do prefs apenas a cada 30s. Não atrapalha o
     *  DNS hot-path. Em caso de erro, mantém o cache anterior. */
    internal fun refreshPrefsIfNeeded() {
        val now = System.currentTimeMillis()
        // Refreshes at most once per 30 s. Setting lastPrefRefresh to 0 forces the next call to
        // read.
        if (now - lastPrefRefresh < PREF_REFRESH_INTERVAL_MS) return
        lastPrefRefresh = now
        try {
            val prefs = getSharedPreferences("tordafen_prefs", MODE_PRIVATE) ?: return
            knownTier = prefs.getString(PREF_TIER, null)?.takeIf { it.isNotBlank() }
            // A missing or blank tier blocks as PREMIUM, but knownTier stays null so the
            // notification title can tell the difference.
            cachedTier = knownTier ?: "PREMIUM"
            val cats = mutableSetOf<BlockCategory>()
            if (prefs.getBoolean("gambling_block_enabled", true)) cats.add(BlockCategory.GAMBLING)
            if (prefs.getBoolean("adult_block_enabled", false)) cats.add(BlockCategory.ADULT)
            // The set is never empty. If both flags are off, gambling is still blocked.
            cachedCategories = if (cats.isEmpty()) setOf(BlockCategory.GAMBLING) else cats
        } catch (_: Exception) { /* mantém cache anterior */ }
    }

    // Strong ref pra OnSharedPreferenceChangeListener — registerOnSharedPreferenceChangeListener
    // só segura weak ref.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == PREF_TIER || key == "gambling_block_enabled" || key == "adult_block_enabled") {
            refreshNotification()
        }
    }

    override fun onCreate() {
        super.onCreate()
        runCatching {
            getSharedPreferences("tordafen_prefs", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(prefsListener)
        }
    }

    private fun refreshNotification() {
        try {
            // Forces buildNotification to reread prefs so the new tier or categories show right
            // away.
            lastPrefRefresh = 0L
            val nm = getSystemService(NotificationManager::class.java) ?: return
            // Skipped when not running, so a tier change does not repost the notification of a
            // stopped service.
            if (isRunning()) nm.notify(NOTIF_ID, buildNotification())
        } catch (e: Exception) {
            Log.w(TAG, "atualizar notificação falhou: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureNotificationChannel()
        try {
            // Must run before the tunnel work, because a service started via
            // startForegroundService has to call startForeground promptly.
            startForeground(NOTIF_ID, buildNotification())
        } catch (e: Exception) {
            Log.e(TAG, "startForeground falhou: ${e.message}", e)
            stopSelf()
            return START_NOT_STICKY
        }
        val ok = try {
            startTunnel()
        } catch (e: Exception) {
            Log.e(TAG, "startTunnel falhou: ${e.message}", e)
            stopSelf()
            return START_NOT_STICKY
        }
        // On false, startTunnel has already called stopSelf.
        if (!ok) return START_NOT_STICKY
        // Only on a stopped -> started transition, push a one-shot heartbeat.
        val transitioned = state.markStarted()
        if (transitioned) HeartbeatWorker.now(applicationContext)
        return START_STICKY
    }

    private fun ensureNotificationChannel() {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    "Pacto — proteção ativa",
                    NotificationManager.IMPORTANCE_LOW,
                )
                nm.createNotificationChannel(ch)
            }
        } catch (_: Exception) {}
    }

    private fun buildNotification(): Notification {
        refreshPrefsIfNeeded()
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val cats = cachedCategories
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(
                ShieldNotificationCopy.title(knownTier)
            )
            .setContentText(
                ShieldNotificationCopy.text(
                    cats.contains(BlockCategory.GAMBLING),
                    cats.contains(BlockCategory.ADULT),
                )
            )
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun startTunnel(): Boolean {
        // Derruba loop/TUN anteriores antes de recriar o túnel.
        try { loop?.cancel() } catch (_: Exception) {}
        try { tun?.close() } catch (_: Exception) {}
        loop = null
        tun = null
        lastPrefRefresh = 0L   // força refresh imediato

        refreshPrefsIfNeeded()
        // Only the TUN address and the listed DNS IPs are routed in. All other traffic stays
        // outside the VPN.
        val builder = Builder()
            .setSession("Pacto")
            .addAddress("10.10.10.2", 32)
            .addDnsServer("10.10.10.1")
            .addRoute("10.10.10.1", 32)
            .setMtu(1500)
            .setBlocking(true)

        // Captura bypass de DNS: mesmo que um app tente usar 8.8.8.8 (ou qualquer
        // IP público de DNS bem-conhecido), o tráfego roteia pra TUN e é
        // processado por nosso pipeline normal.
        for (dns in PUBLIC_DNS_SERVERS) {
            // A route that fails is skipped rather than aborting the whole tunnel setup.
            try { builder.addRoute(dns, 32) } catch (_: Exception) {}
        }

        // Exclui da VPN os apps listados em BYPASS_PACKAGES.
        for (pkg in BYPASS_PACKAGES) {
            // This throws for packages that are not installed. The error is ignored so the list
            // can name apps absent from the device.
            try { builder.addDisallowedApplication(pkg) } catch (_: Exception) {}
        }

        val pfd = try {
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "VPN.establish() exception: ${e.message}", e)
            null
        }
        if (pfd == null) {
            Log.e(TAG, "VPN.establish() retornou null — permissão não concedida?")
            stopSelf()
            return false
        }
        tun = pfd
        // The loop captures pfd, not the tun field, so a later startTunnel that replaces tun does
        // not change the fd this loop reads.
        loop = scope.launch {
            var inStream: FileInputStream? = null
            var outStream: FileOutputStream? = null
            try {
                val input = FileInputStream(pfd.fileDescriptor)
                inStream = input
                val output = FileOutputStream(pfd.fileDescriptor)
                outStream = output
                // Sized to the MTU set on the builder, so one read holds one whole packet.
                val packet = ByteArray(1500)
                Log.i(TAG, "tun ativo. address=10.10.10.2 dns=10.10.10.1 tier=$cachedTier")
                while (isActive) {
                    val parsed = try {
                        val read = input.read(packet)
                        if (read <= 0) continue
                        refreshPrefsIfNeeded()
                        val candidate = DnsPacket.parseIpv4UdpDns(packet, read) ?: continue
                        val isBlocked =
                            DnsGuard.isBypassHost(candidate.qname) ||
                            Blocklist.matchesHost(candidate.qname, cachedTier, cachedCategories)
                        if (!isBlocked) {
                            // Forward a query real pra um upstream DNS público.
                            // Em coroutine separada pra não bloquear o loop principal.
                            launch {
                                relaySemaphore.acquire()
                                try {
                                    relayAndReply(candidate, output)
                                } finally {
                                    relaySemaphore.release()
                                }
                            }
                            continue
                        }
                        candidate
                    } catch (e: Exception) {
                        // Closing the TUN fd during cancellation makes read throw. When inactive,
                        // the loop exits instead of logging and retrying. The 50 ms delay keeps a
                        // persistent read error from spinning the loop.
                        if (!isActive) break
                        Log.w(TAG, "loop read error: ${e.message}")
                        delay(50); continue
                    }
                    try {
                        val response = DnsPacket.buildNxDomainResponse(parsed)
                        // The loop and the relay coroutines all write to the same stream. Locking
                        // on it keeps each packet's write from interleaving with another.
                        synchronized(output) { output.write(response) }
                    } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                // Falha ao criar os streams do TUN ou erro fora do tratamento do loop.
                Log.e(TAG, "Erro criando streams do TUN: ${e.message}", e)
                stopSelf()
            } finally {
                try { inStream?.close() } catch (_: Exception) {}
                try { outStream?.close() } catch (_: Exception) {}
            }
        }
        return true
    }

    /**
     * Encaminha a query DNS pro upstream público via DatagramSocket convencional
     * e escreve a resposta de volta no TUN. Tenta 1.1.1.1 primeiro, cai pra
     * 8.8.8.8 se falhar. Em caso de falha total, devolve ServFail pro app.
     */
    internal fun relayAndReply(q: DnsPacket.Parsed, writeFd: FileOutputStream) {
        try {
            // Strips the IPv4 and UDP headers so only the DNS payload goes upstream.
            val query = q.raw.copyOfRange(q.dnsOffset, q.raw.size)
            var response: ByteArray? = relayToUpstream(query, UPSTREAM_PRIMARY)
            if (response == null) response = relayToUpstream(query, UPSTREAM_SECONDARY)
            if (response == null) {
                synchronized(writeFd) { writeFd.write(DnsPacket.buildServFailResponse(q)) }
                return
            }
            // Source and destination are swapped, so the reply seems to come from the address and
            // port the app queried.
            val wrapped = DnsPacket.wrapUdpIpv4(
                response, q.dstIp, q.srcIp, q.dstPort, q.srcPort
            )
            synchronized(writeFd) { writeFd.write(wrapped) }
        } catch (e: Exception) {
            Log.w(TAG, "relay falhou pra ${q.qname}: ${e.message}")
        }
    }

    private fun relayToUpstream(query: ByteArray, dns: String): ByteArray? {
        return try {
            DatagramSocket().use { socket ->
                if (!protect(socket)) return null
                // receive throws after 5500 ms, which yields null and triggers the fallback. Worst
                // case, a query waits 2 × 5500 = 11000 ms before ServFail.
                socket.soTimeout = UPSTREAM_TIMEOUT_MS
                // Connecting means only datagrams from this server are received.
                socket.connect(
                    System.getProperty(UPSTREAM_PROPERTY)?.let {
                        InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt())
                    } ?: InetSocketAddress(InetAddress.getByName(dns), 53)
                )
                socket.send(DatagramPacket(query, query.size))
                val respBuf = ByteArray(1500)
                val respPk = DatagramPacket(respBuf, respBuf.size)
                socket.receive(respPk)
                // Trimmed to the bytes actually received.
                respBuf.copyOf(respPk.length)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Quando o app é removido dos Recents, pede o restart do service via
     * startForegroundService.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.w(TAG, "onTaskRemoved — reagendando restart via startForegroundService")
        try {
            // The restarted service calls startForeground first thing in onStartCommand, as
            // startForegroundService requires.
            startForegroundService(Intent(this, BlockerVpnService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "restart falhou no onTaskRemoved: ${e.message}")
        }
    }

    /**
     * `onRevoke()` is invoked when the OS takes the VPN back, for example
     * because another VPN app took over or the user turned it off.
     */
    override fun onRevoke() {
        Log.w(TAG, "VPN revogada (outro app tomou ou usuário desligou)")
        // markStopped guards the heartbeat, so only one of onRevoke and onDestroy sends it.
        if (state.markStopped()) runCatching { HeartbeatWorker.now(applicationContext) }
        stopSelf()
    }

    override fun onDestroy() {
        runCatching {
            getSharedPreferences("tordafen_prefs", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(prefsListener)
        }
        // Push a one-shot "I'm stopping" heartbeat.
        if (state.markStopped()) runCatching { HeartbeatWorker.now(applicationContext) }
        try { tun?.close() } catch (_: Exception) {}
        try { loop?.cancel() } catch (_: Exception) {}
        // After this the scope cannot launch again. A new tunnel needs a new service instance.
        try { scope.cancel() } catch (_: Exception) {}
        tun = null
        loop = null
        super.onDestroy()
        Log.i(TAG, "VPN parada.")
    }

    companion object {
        private const val TAG = "TordaFenVpn"
        private const val CHANNEL_ID = "tordafen_shield"
        private const val NOTIF_ID = 1001

        private const val PREF_TIER = "cached_tier"

        /** Upstreams DNS usados no relay. */
        private const val UPSTREAM_PRIMARY = "1.1.1.1"
        private const val UPSTREAM_SECONDARY = "8.8.8.8"
        private const val UPSTREAM_TIMEOUT_MS = 5500

        /** Setting (a system property, "host:port") that stands in for both upstreams. */
        const val UPSTREAM_PROPERTY = "tordafen.dns.upstream"

        /**
         * DNS públicos conhecidos que apps usam pra bypassar o resolver do sistema.
         * Roteados pra TUN pra que o blocker veja essas queries.
         */
        private val PUBLIC_DNS_SERVERS = listOf(
            "8.8.8.8", "8.8.4.4",          // Google
            "1.1.1.1", "1.0.0.1",          // Cloudflare
            "9.9.9.9", "149.112.112.112",  // Quad9
            "208.67.222.222", "208.67.220.220",  // OpenDNS
            "185.228.168.168", "185.228.169.168", // CleanBrowsing
            "8.26.56.26", "8.20.247.20",   // Comodo
            "94.140.14.14", "94.140.15.15",// AdGuard
            "45.90.28.0", "45.90.30.0",    // NextDNS
        )

        /** Apps que NÃO passam pela VPN: o próprio Pacto, bancos e
         *  wallets / apps de pagamento. */
        private val BYPASS_PACKAGES = listOf(
            // Pacto
            "app.tordafen",
            // Bancos
            "com.bradesco", "br.com.bradesco.next",
            "com.itau", "com.itau.personnalite", "br.com.itau",
            "com.nu.production",                           // Nubank
            "br.com.bb.android",                           // Banco do Brasil
            "com.santander.app", "br.com.santander.way",   // Santander
            "com.c6bank.app",                              // C6
            "br.com.inter", "br.com.intermedium",          // Inter
            "br.com.original",                             // Original
            "br.com.sicoob.app",                           // Sicoob
            // Wallets / pagamento
            "com.mercadopago.wallet",
            "com.picpay",
            "br.com.xp.carteira",                          // XP
            "br.gov.caixa.tem",                            // Caixa Tem
            "br.com.gabba.caixa",                          // Caixa
            "com.btgpactual.pangea",                       // BTG
            "br.com.safra.SafraWallet",                    // Safra
            "br.com.daycoval.app",                         // Daycoval
            "com.neon",                                    // Neon
            "br.com.pagseguro", "com.pagseguro.app",       // PagBank
            "br.com.stone.ton",                            // Stone
            "br.com.will.app",                             // Will Bank
        )

        /**
         * Lives in the companion, so the running state is shared across service instances and
         * readable without one.
         */
        private val state = VpnRunState()
        val running: StateFlow<Boolean> get() = state.running
        fun isRunning(): Boolean = state.isRunning

        /** How often we re-read the cached tier + categories from
         *  SharedPreferences. Keeps DNS hot path off disk I/O. */
        private const val PREF_REFRESH_INTERVAL_MS = 30_000L
    }
}
