/*
 * Stand-in for the app's backend server, which can't be had here. An HTTP server on a loopback port
 * serves every call of TordaFenApi under /api/, keeps its accounts in memory and computes each
 * answer from the requests it has received. Every subscription answers unpaid: nothing here turns an
 * account paid; only test code may, through [BackendStandIn.subscriptions]. It also serves the big
 * blocklist that it generates itself.
 */
package backend

import app.tordafen.data.api.*
import app.tordafen.data.blocklist.BigBlocklist
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Clock
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class BackendStandIn private constructor(private val http: HttpServer) {

    companion object {
        /** The latest versionCode that app/version answers (default 42, the app's own). */
        const val LATEST_VERSION_CODE_PROPERTY = "tordafen.standin.latestVersionCode"
        /** The port that [main] listens on (default 8080). */
        const val PORT_PROPERTY = "tordafen.standin.port"
        const val TOKEN_TTL_SECONDS = 30L * 24 * 3600
        private const val REPORTS_TO_HIDE = 3
        private const val FEED_PAGE = 20

        /**
         * Starts the server on [port] (0 = any free one) and points the app's settings at it:
         * RetrofitClient.BASE_URL_PROPERTY and BigBlocklist.URL_PROPERTY.
         */
        fun start(port: Int = 0): BackendStandIn {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            return BackendStandIn(http).also {
                http.start()
                System.setProperty(RetrofitClient.BASE_URL_PROPERTY, it.baseUrl)
                System.setProperty(BigBlocklist.URL_PROPERTY, it.bigBlocklistUrl)
            }
        }
    }

    private val root = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"
    val baseUrl = "$root/api/"
    val bigBlocklistUrl = "$root/lists/gambling-onlydomains.txt"

    /** Subscriptions by user id. The server never writes here; a test may, for a paid path. */
    val subscriptions = ConcurrentHashMap<String, SubscriptionDto>()

    /** The clock of the server's answers (days since sign-up and the like); a test may move it on. */
    @Volatile var clock: Clock = Clock.systemUTC()

    /** A status to answer, once, in place of serving a path under /api/ (set by a test, for an error path). */
    val failNext = ConcurrentHashMap<String, Int>()

    /** The devices that [userId]'s heartbeats registered, by device id (read by tests). */
    fun devices(userId: String): Map<String, HeartbeatDto> = synchronized(this) { accounts[userId]?.devices?.toMap().orEmpty() }

    /** The server's own blocked domains, served by blocklist/remote. */
    val domains = SERVER_DOMAINS.toMutableList()

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val secret = Random.nextBytes(32)
    private val accounts = LinkedHashMap<String, Account>()
    private val posts = mutableListOf<Post>()
    private var lastId = 0

    private class Account(val user: UserDto, val password: String, val seq: Int) {
        val createdAt: Instant = Instant.now()
        val attempts = mutableListOf<BlockedAttemptDto>()
        val relapses = mutableListOf<Pair<RelapseEventDto, Boolean>>() // the event, whether it reset the streak
        var freezesUsed = 0
        val letters = mutableListOf<FutureLetterDto>()
        val partners = mutableListOf<PartnerDto>()
        val removals = mutableMapOf<String, CooldownRequestResponseDto>()
        val alerts = mutableListOf<PartnerAlertLogDto>()
        val lessons = mutableMapOf<Int, LessonProgressDto>()
        val panics = mutableListOf<PanicEventDto>()
        val contacts = mutableListOf<EmergencyContactDto>()
        val pgsi = mutableListOf<PgsiSnapshotDto>()
        val domains = mutableListOf<BlockedDomainItemDto>()
        val suggestions = mutableListOf<BlocklistSuggestionDto>()
        val deposits = mutableListOf<VaultDepositDto>()
        val detected = mutableListOf<DetectedTransactionDto>()
        val rootSignals = mutableListOf<ReportRootDto>()
        val devices = mutableMapOf<String, HeartbeatDto>()
        var cpf: CpfExclusionActivateResponseDto? = null
    }

    private class Post(val id: String, val author: Account, val content: String, val type: String, val createdAt: String) {
        val hearts = mutableSetOf<String>()
        val reports = mutableMapOf<String, String>() // reporter id to reason
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    fun stop() = http.stop(0)

    /** The reasons that post [id] was reported for, for tests. */
    fun reportReasons(id: String) = posts.find { it.id == id }?.reports?.values?.toList().orEmpty()

    init {
        http.createContext("/") { ex -> serve(ex) }
    }

    // ─── Tokens ──────────────────────────────────────────────────────────

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String) =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    /** A signed token for [userId] with a numeric `exp` [ttlSeconds] from now. */
    fun issueToken(userId: String, ttlSeconds: Long = TOKEN_TTL_SECONDS): String {
        val now = Instant.now().epochSecond
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64(buildJsonObject { put("sub", userId); put("iat", now); put("exp", now + ttlSeconds) }.toString().toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    /** The caller's account; 401 only for a missing, invalid or expired bearer token. */
    private fun caller(authorization: String?): Account {
        val parts = authorization?.removePrefix("Bearer ")?.split(".")
        if (parts == null || parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) throw HttpError(401, "token inválido")
        val payload = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        if (payload["exp"]!!.jsonPrimitive.long <= Instant.now().epochSecond) throw HttpError(401, "token expirado")
        return accounts[payload["sub"]!!.jsonPrimitive.content] ?: throw HttpError(401, "conta desconhecida")
    }

    // ─── HTTP ────────────────────────────────────────────────────────────

    private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val body: String) {
        var args = emptyList<String>()
        fun on(m: String, pattern: String): Boolean {
            val p = pattern.split('/')
            if (m != method || p.size != path.size) return false
            if (p.indices.any { p[it] != "*" && p[it] != path[it] }) return false
            args = p.indices.filter { p[it] == "*" }.map { path[it] }
            return true
        }
    }

    private fun serve(ex: HttpExchange) {
        val (code, text, type) = try {
            if (ex.requestURI.path == "/lists/gambling-onlydomains.txt") Triple(200, BIG_BLOCKLIST, "text/plain")
            else {
                val path = ex.requestURI.path.removePrefix("/api/").trim('/')
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                failNext.remove(path)?.let { throw HttpError(it, "falha pedida pelo teste") }
                val call = Call(ex.requestMethod, path.split('/'), query, ex.requestBody.readBytes().decodeToString())
                val out = synchronized(this) { route(call, ex.requestHeaders.getFirst("Authorization")) }
                if (out == null) Triple(204, ByteArray(0), "") else Triple(200, out.toByteArray(), "application/json")
            }
        } catch (e: HttpError) {
            Triple(e.code, """{"error":"${e.message}"}""".toByteArray(), "application/json")
        } catch (e: Exception) { // bad JSON, a bad number or date: the request's fault
            val code = if (e is IllegalArgumentException || e is DateTimeException) 400 else 500
            Triple(code, """{"error":"${e.javaClass.simpleName}"}""".toByteArray(), "application/json")
        }
        if (type.isNotEmpty()) ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, if (code == 204) -1 else text.size.toLong())
        ex.responseBody.use { it.write(text) }
    }

    private inline fun <reified T> Call.read(): T = json.decodeFromString(body)
    private inline fun <reified T> out(value: T): String = json.encodeToString(value)

    private fun nextId() = (++lastId).toString()
    private fun now(): Instant = clock.instant()
    private fun ts(at: Instant = now()) = at.truncatedTo(ChronoUnit.MILLIS).toString()
    private fun brl(cents: Int) = String.format(Locale.ROOT, "%.2f", cents / 100.0)
    private fun daysSince(at: Instant) = Duration.between(at, now()).toDays().toInt()
    private fun <T> MutableList<T>.find(id: String, idOf: (T) -> String) =
        indexOfFirst { idOf(it) == id }.takeIf { it >= 0 } ?: throw HttpError(404, "não encontrado")

    private fun route(c: Call, authorization: String?): String? {
        val u by lazy { caller(authorization) }
        return when {
            // ─── Auth
            c.on("POST", "auth/register") -> {
                val b = c.read<RegisterDto>()
                val email = b.email.trim().lowercase()
                if (accounts.values.any { it.user.email == email }) throw HttpError(409, "email já cadastrado")
                val a = Account(UserDto(nextId(), email, b.displayName), b.password, accounts.size + 1)
                accounts[a.user.id] = a
                out(AuthResponse(a.user, issueToken(a.user.id)))
            }
            c.on("POST", "auth/login") -> {
                val b = c.read<LoginDto>()
                val a = accounts.values.find { it.user.email == b.email.trim().lowercase() && it.password == b.password }
                    ?: throw HttpError(401, "email ou senha incorretos")
                out(AuthResponse(a.user, issueToken(a.user.id)))
            }
            c.on("POST", "auth/forgot-password") -> { c.read<ForgotPasswordDto>(); out(ForgotPasswordResponse(ok = true)) }
            c.on("POST", "auth/refresh") -> out(RefreshTokenResponse(issueToken(u.user.id)))
            c.on("GET", "auth/me") -> out(u.user)

            // ─── Clean days, subscription, app
            c.on("GET", "clean-days/stats") -> out(stats(u))
            c.on("POST", "clean-days/blocked-attempt") -> { u.attempts += c.read<BlockedAttemptDto>().also { Instant.parse(it.at) }; null }
            c.on("GET", "subscription/me") -> out(subscriptions[u.user.id] ?: SubscriptionDto(status = "INACTIVE", upgradeRequired = true))
            c.on("POST", "payments/checkout") -> out(CheckoutResponse("${baseUrl}payments/page?plan=${c.read<CheckoutRequest>().plan}&user=${u.user.id}"))
            c.on("POST", "payments/portal") -> out(CheckoutResponse("${baseUrl}payments/page?user=${u.user.id}"))
            c.on("GET", "app/version") -> {
                val code = System.getProperty(LATEST_VERSION_CODE_PROPERTY)?.toInt() ?: 42
                out(AppVersionDto("0.17.${code - 41}", code, "${root}/download/tordafen-$code.apk", 25, false,
                    "Correções e melhorias de estabilidade.", 1))
            }
            c.on("POST", "devices/heartbeat") -> {
                val b = c.read<HeartbeatDto>()
                val o = u.devices[b.deviceId]
                u.devices[b.deviceId] = if (o == null) b else HeartbeatDto(b.deviceId, b.pushToken ?: o.pushToken,
                    b.protectionOn ?: o.protectionOn, b.appVersion ?: o.appVersion, b.platform ?: o.platform, b.timezone ?: o.timezone)
                null
            }
            c.on("GET", "dashboard/me") -> out(DashboardMeDto(DashboardCountsDto(u.panics.size, u.alerts.size, u.lessons.size,
                u.relapses.size, u.attempts.map { Instant.parse(it.at).atZone(zone(u)).toLocalDate() }.distinct().size), ts()))

            // ─── Blocklist
            c.on("GET", "blocklist/remote") -> {
                val accepted = accounts.values.flatMap { it.suggestions }.filter { status(it) == "ACCEPTED" }.distinctBy { it.kind to it.value }
                val d = (domains + accepted.filter { it.kind == "DOMAIN" }.map { it.value }).distinct()
                val p = SERVER_PACKAGES + accepted.filter { it.kind == "PACKAGE" }.map { RemoteBlocklistPackageDto(it.value, it.value) }
                val version = MessageDigest.getInstance("SHA-1").digest((d + p.map { it.packageName }).joinToString("\n").toByteArray())
                out(RemoteBlocklistDto(b64(version).take(12), d, p, d.size, p.size))
            }
            c.on("GET", "blocklist/domains") -> out(u.domains.toList())
            c.on("POST", "blocklist/domains") -> {
                val domain = c.read<AddBlockedDomainDto>().domain.trim().lowercase()
                if (u.domains.any { it.domain == domain }) throw HttpError(409, "domínio já bloqueado")
                out(BlockedDomainItemDto(nextId(), domain, "USER_ADDED", ts()).also { u.domains += it })
            }
            c.on("POST", "blocklist-suggestions") -> {
                val b = c.read<CreateSuggestionDto>()
                out(BlocklistSuggestionDto(nextId(), b.kind, b.value.trim().lowercase(), b.reason, "PENDING", ts()).also { u.suggestions += it })
            }
            c.on("GET", "blocklist-suggestions/mine") -> out(u.suggestions.map { it.copy(status = status(it)) })

            // ─── Community
            c.on("GET", "community/feed") -> {
                val visible = posts.filter { it.reports.size < REPORTS_TO_HIDE }.sortedByDescending { it.id.toInt() }
                    .filter { p -> c.query["cursor"]?.let { p.id.toInt() < it.toInt() } ?: true }
                val page = visible.take(FEED_PAGE)
                out(CommunityFeedDto(page.map { dto(it, u) }, if (visible.size > FEED_PAGE) page.last().id else null))
            }
            c.on("POST", "community/post") -> {
                val b = c.read<CreateCommunityPostDto>()
                out(dto(Post(nextId(), u, b.content, b.type, ts()).also { posts += it }, u))
            }
            c.on("POST", "community/post/*/heart") -> {
                val p = post(c.args[0])
                if (!p.hearts.remove(u.user.id)) p.hearts += u.user.id
                out(HeartTogglerResponseDto(p.hearts.size, u.user.id in p.hearts))
            }
            c.on("POST", "community/post/*/report") -> {
                val b = c.read<ReportCommunityPostDto>()
                val p = post(c.args[0])
                val first = p.reports.putIfAbsent(u.user.id, b.reason) == null
                out(ReportCommunityPostResponseDto(true, !first, p.reports.size >= REPORTS_TO_HIDE))
            }
            c.on("DELETE", "community/post/*") -> {
                val p = post(c.args[0])
                if (p.author !== u) throw HttpError(403, "só o autor pode apagar")
                posts -= p
                null
            }

            // ─── Streak
            c.on("GET", "streak/leaderboard") -> {
                // Equal streaks: the newest account first.
                val ranked = accounts.values.sortedWith(compareByDescending<Account> { currentStreak(it) }.thenByDescending { it.seq })
                out(LeaderboardDto(ranked.take(20).map { LeaderboardEntryDto(it.user.displayName, currentStreak(it), it === u) },
                    ranked.indexOf(u) + 1, ranked.size))
            }
            c.on("GET", "streak/status") -> {
                val weeks = daysSince(u.createdAt) / 7
                out(StreakStatusDto(freezes(u), ts(u.createdAt.plus(Duration.ofDays(7L * weeks))),
                    ts(u.createdAt.plus(Duration.ofDays(7L * (weeks + 1))))))
            }
            c.on("POST", "streak/freeze") -> {
                c.read<UseFreezeDto>()
                if (freezes(u) == 0) throw HttpError(409, "sem proteções disponíveis")
                u.freezesUsed++
                out(UseFreezeResponseDto(freezes(u)))
            }
            c.on("GET", "help/resources") -> out(HelpResourcesDto(HELP_LINES))
            c.on("GET", "help/crisis") -> out(HelpResourcesDto(CRISIS_LINES))

            // ─── Letters
            c.on("GET", "letters") -> out(u.letters.reversed())
            c.on("GET", "letters/random") -> out(u.letters.filter { it.isActive }.randomOrNull() ?: throw HttpError(404, "nenhuma carta"))
            c.on("POST", "letters") -> {
                val b = c.read<CreateLetterDto>()
                out(FutureLetterDto(nextId(), b.title, b.body, true, ts()).also { u.letters += it })
            }
            c.on("PATCH", "letters/*") -> {
                val i = u.letters.find(c.args[0]) { it.id }
                val b = c.read<UpdateLetterDto>()
                val l = u.letters[i]
                out(l.copy(title = b.title ?: l.title, body = b.body ?: l.body, isActive = b.isActive ?: l.isActive).also { u.letters[i] = it })
            }
            c.on("DELETE", "letters/*") -> { u.letters.removeAt(u.letters.find(c.args[0]) { it.id }); null }

            // ─── Partners
            c.on("GET", "partners") -> out(partners(u))
            c.on("POST", "partners") -> {
                val b = c.read<InvitePartnerDto>()
                out(PartnerDto(nextId(), b.guardianName, b.guardianPhoneE164, b.canOverrideCooldown, status = "PENDING_INVITE", invitedAt = ts())
                    .also { u.partners += it })
            }
            c.on("POST", "partners/*/accept") -> {
                val i = u.partners.find(c.args[0]) { it.id }
                out(u.partners[i].copy(status = "ACTIVE", acceptedAt = u.partners[i].acceptedAt ?: ts()).also { u.partners[i] = it })
            }
            c.on("POST", "partners/*/request-removal") -> {
                val p = u.partners[u.partners.find(c.args[0]) { it.id }]
                out(u.removals.getOrPut(p.id) { CooldownRequestResponseDto(nextId(), "REMOVE_PARTNER", ts(now().plus(Duration.ofHours(24))), "PENDING") })
            }
            c.on("POST", "partners/alerts/log") -> {
                val b = c.read<LogPartnerAlertRequestDto>()
                val p = partners(u).find { it.id == b.partnerId }
                val log = PartnerAlertLogDto(nextId(), b.partnerId, p?.guardianName, b.target, b.channel ?: "PUSH", ts())
                u.alerts += log
                out(LogPartnerAlertResponseDto(log.id, log.createdAt, p?.status == "ACTIVE"))
            }
            c.on("GET", "partners/alerts") -> out(PartnerAlertsResponseDto(u.alerts.reversed()))

            // ─── Lessons and risk windows
            c.on("GET", "lessons") -> {
                val items = LESSONS.map { LessonItemDto(it.day, it.title, it.category, it.emoji, it.estimatedMinutes, lessonStatus(u, it.day)) }
                out(LessonsListDto(LESSONS.size, u.lessons.size, currentStreak(u), items.firstOrNull { it.status == "available" }?.day, items))
            }
            c.on("GET", "lessons/*") -> {
                val l = LESSONS.find { it.day.toString() == c.args[0] } ?: throw HttpError(404, "lição desconhecida")
                out(l.copy(progress = u.lessons[l.day]))
            }
            c.on("POST", "lessons/*/complete") -> {
                val l = LESSONS.find { it.day.toString() == c.args[0] } ?: throw HttpError(404, "lição desconhecida")
                val choice = c.read<CompleteLessonDto>().quizChoice
                val correct = choice?.let { l.quiz?.let { q -> it == q.correctIndex } }
                u.lessons.getOrPut(l.day) { LessonProgressDto(ts(), choice, correct) }
                out(CompleteLessonResponseDto(true, l.day, correct, l.quiz?.explanation?.takeIf { choice != null }))
            }
            c.on("GET", "risk-windows") -> {
                val zone = zone(u)
                val times = u.panics.map { Instant.parse(it.triggeredAt) } + u.attempts.map { Instant.parse(it.at) }
                val groups = times.map { it.atZone(zone) }.groupingBy { it.dayOfWeek.value to it.hour }.eachCount()
                val max = groups.values.maxOrNull() ?: 1
                val windows = groups.map { (k, n) -> RiskWindowDto(k.first, k.second, n, n.toDouble() / max) }.sortedByDescending { it.count }
                val personal = times.size >= 5
                out(RiskWindowsDto(windows, times.size, personal,
                    if (personal) "Seus horários de maior risco, a partir de ${times.size} registros."
                    else "Ainda há poucos registros (${times.size}); com 5 ou mais, os horários ficam personalizados."))
            }

            // ─── Panic
            c.on("POST", "panic/trigger") -> {
                val b = c.read<TriggerPanicDto>()
                out(PanicEventDto(nextId(), ts(), trigger = b.trigger, mood = b.mood, location = b.location).also { u.panics += it })
            }
            c.on("POST", "panic/*/resolve") -> {
                val i = u.panics.find(c.args[0]) { it.id }
                val b = c.read<ResolvePanicDto>()
                out(u.panics[i].copy(resolution = b.resolution, resolvedAt = ts(), note = b.note).also { u.panics[i] = it })
            }
            c.on("GET", "panic/history") -> out(u.panics.reversed())
            c.on("GET", "panic/stats") -> {
                val resisted = u.panics.count { it.resolution in setOf("RESISTED", "CALLED_PARTNER", "CALLED_HOTLINE") }
                val top = u.panics.mapNotNull { it.trigger }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3)
                out(PanicStatsDto(u.panics.size, resisted, u.panics.count { it.resolution == "RELAPSED" },
                    if (u.panics.isEmpty()) 0 else resisted * 100 / u.panics.size, top.map { TriggerCountDto(it.key, it.value) },
                    u.panics.groupingBy { Instant.parse(it.triggeredAt).atZone(zone(u)).hour }.eachCount().maxByOrNull { it.value }?.key))
            }
            c.on("POST", "panic/coach/chat") -> {
                val b = c.read<CoachChatRequestDto>()
                out(CoachChatResponseDto(coachReply(b.message, b.history.count { it.role == "user" })))
            }
            c.on("GET", "panic/contacts") -> out(u.contacts.sortedBy { it.priority })
            c.on("POST", "panic/contacts") -> {
                val b = c.read<CreateEmergencyContactDto>()
                out(EmergencyContactDto(nextId(), b.name, b.phoneE164, b.relation, b.priority).also { u.contacts += it })
            }
            c.on("DELETE", "panic/contacts/*") -> { u.contacts.removeAt(u.contacts.find(c.args[0]) { it.id }); null }

            // ─── PGSI and relapse
            c.on("POST", "pgsi/submit") -> {
                val score = c.read<PgsiSubmitDto>().answers.sumOf { it.coerceIn(0, 3) }
                val (band, severity) = when {
                    score == 0 -> "NON_PROBLEM" to "Sem risco"
                    score <= 2 -> "LOW_RISK" to "Risco baixo"
                    score <= 7 -> "MODERATE_RISK" to "Risco moderado"
                    else -> "PROBLEM" to "Jogo problemático"
                }
                out(PgsiSnapshotDto(nextId(), score, band, severity, ts()).also { u.pgsi += it })
            }
            c.on("GET", "pgsi/history") -> out(PgsiHistoryDto(u.pgsi.reversed().map { PgsiSnapshotShortDto(it.id, it.score, it.band, it.createdAt) }, u.pgsi.size))
            c.on("GET", "pgsi/availability") -> {
                val last = u.pgsi.lastOrNull()?.createdAt
                val next = last?.let { Instant.parse(it).plus(Duration.ofDays(30)) } ?: now()
                out(PgsiAvailabilityDto(last, ts(next), !next.isAfter(now())))
            }
            c.on("POST", "relapse") -> {
                val b = c.read<CreateRelapseDto>()
                val freeze = b.useFreezeInstead == true && freezes(u) > 0
                if (freeze) u.freezesUsed++
                val e = RelapseEventDto(nextId(), ts(), b.severity, b.amountCents, b.trigger)
                u.relapses += e to !freeze
                out(RelapseCreatedDto(e, freeze, !freeze))
            }
            c.on("GET", "relapse/history") -> {
                val events = u.relapses.map { it.first }.reversed()
                out(RelapseHistoryDto(events, events.size, events.sumOf { it.amountCents ?: 0 }))
            }

            // ─── Savings
            c.on("GET", "savings/summary") -> out(vault(u))
            c.on("GET", "savings/deposits") -> {
                val skip = c.query["skip"]?.toInt() ?: 0
                val take = c.query["take"]?.toInt() ?: 20
                out(VaultDepositsPageDto(u.deposits.reversed().drop(skip).take(take), u.deposits.size))
            }
            c.on("POST", "savings/deposits") -> {
                val b = c.read<CreateDepositDto>()
                if (b.amountCents <= 0) throw HttpError(400, "valor deve ser positivo")
                out(VaultDepositDto(nextId(), b.amountCents, b.source, b.note, ts()).also { u.deposits += it })
            }
            c.on("POST", "savings/detected-transaction") -> { u.detected += c.read<DetectedTransactionDto>(); null }

            // ─── Security and CPF self-exclusion
            c.on("POST", "security/root") -> {
                u.rootSignals += c.read<ReportRootDto>()
                out(ReportRootResponseDto(nextId(), partners(u).count { it.status == "ACTIVE" }))
            }
            c.on("POST", "cpf-exclusion/activate") -> {
                val b = c.read<ActivateCpfExclusionDto>()
                val start = now()
                val expires = b.months?.let { start.atZone(ZoneOffset.UTC).plusMonths(it.toLong()).toInstant() }
                out(CpfExclusionActivateResponseDto(true, b.type, b.months, ts(start), expires?.let { ts(it) }).also { u.cpf = it })
            }
            c.on("GET", "cpf-exclusion/status") -> {
                val x = u.cpf
                val expired = x?.expiresAt?.let { !Instant.parse(it).isAfter(now()) } ?: false
                out(CpfExclusionStatusDto(x != null && !expired, x?.type, x?.months, x?.startedAt, x?.expiresAt, expired))
            }
            else -> throw HttpError(404, "rota desconhecida")
        }
    }

    // ─── Computed answers ────────────────────────────────────────────────

    /** The device's time zone from the latest heartbeat that sent one, else UTC. */
    private fun zone(u: Account): ZoneId =
        u.devices.values.mapNotNull { it.timezone }.lastOrNull()?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneOffset.UTC

    private fun currentStreak(u: Account) =
        daysSince(u.relapses.filter { it.second }.maxOfOrNull { Instant.parse(it.first.occurredAt) } ?: u.createdAt)

    /** One freeze at sign-up and one more each week, less those used. */
    private fun freezes(u: Account) = (1 + daysSince(u.createdAt) / 7 - u.freezesUsed).coerceAtLeast(0)

    private fun totalCleanDays(u: Account): Int {
        val lost = u.relapses.filter { it.second }.map { Instant.parse(it.first.occurredAt).truncatedTo(ChronoUnit.DAYS) }.distinct().size
        return (daysSince(u.createdAt) - lost).coerceAtLeast(currentStreak(u))
    }

    /** Yield at [YEARLY_RATE] on [daily] cents saved each day for [days] days. */
    private fun dailyYield(daily: Int, days: Int) = (daily * YEARLY_RATE / 365 * days * (days - 1) / 2).toInt()

    private fun stats(u: Account): StatsDto {
        val clean = totalCleanDays(u)
        val saved = clean * DAILY_CENTS
        val bonus = dailyYield(DAILY_CENTS, clean)
        val year = DAILY_CENTS * 365
        val yearWithYield = year + dailyYield(DAILY_CENTS, 365)
        val times = u.attempts.map { Instant.parse(it.at) }
        return StatsDto(currentStreak(u), clean, freezes(u), times.size, saved, brl(saved), saved + bonus, brl(saved + bonus),
            bonus, brl(bonus), year, brl(year), yearWithYield, brl(yearWithYield), times.size,
            times.count { it.isAfter(now().minus(Duration.ofDays(1))) }, times.count { it.isAfter(now().minus(Duration.ofDays(7))) })
    }

    private fun vault(u: Account): VaultSummaryDto {
        val auto = totalCleanDays(u) * DAILY_CENTS
        val manual = u.deposits.sumOf { it.amountCents }
        val total = auto + manual
        val bonus = dailyYield(DAILY_CENTS, totalCleanDays(u)) +
            u.deposits.sumOf { (it.amountCents * YEARLY_RATE * daysSince(Instant.parse(it.createdAt)) / 365).toInt() }
        val projected = (total * (1 + YEARLY_RATE)).toInt() + DAILY_CENTS * 365 + dailyYield(DAILY_CENTS, 365)
        val current = PRICES.lastOrNull { it.amountCents <= total }
        val next = PRICES.firstOrNull { it.amountCents > total }
        val floor = current?.amountCents ?: 0
        val progress = if (next == null) 100 else (total - floor) * 100 / (next.amountCents - floor)
        return VaultSummaryDto(auto, manual, total, brl(total), total + bonus, brl(total + bonus), bonus, brl(bonus), projected,
            brl(projected), current, next, progress, u.detected.size, u.detected.sumOf { it.amountCents ?: 0 }, u.deposits.reversed().take(5))
    }

    private fun post(id: String) = posts.find { it.id == id && it.reports.size < REPORTS_TO_HIDE } ?: throw HttpError(404, "post não encontrado")

    private fun dto(p: Post, u: Account) = CommunityPostDto(p.id, "Anônimo ${1000 + p.author.seq}", p.content, p.type, p.createdAt,
        p.hearts.size, u.user.id in p.hearts, p.author === u)

    /** The caller's partners, less those whose removal cooldown has passed. */
    private fun partners(u: Account) =
        u.partners.filter { p -> u.removals[p.id]?.let { Instant.parse(it.unlockAt).isAfter(now()) } ?: true }

    private fun lessonStatus(u: Account, day: Int) = when {
        day in u.lessons -> "completed"
        day <= daysSince(u.createdAt) + 1 -> "available"
        else -> "locked"
    }

    /** A suggestion is accepted once two different accounts have made it. */
    private fun status(s: BlocklistSuggestionDto) =
        if (accounts.values.count { a -> a.suggestions.any { it.kind == s.kind && it.value == s.value } } >= 2) "ACCEPTED" else "PENDING"
}

/** Starts the stand-in alone, on the port of `-Dtordafen.standin.port` (default 8080). */
fun main() {
    val server = BackendStandIn.start(System.getProperty(BackendStandIn.PORT_PROPERTY)?.toInt() ?: 8080)
    println("Backend stand-in: ${server.baseUrl} (big blocklist: ${server.bigBlocklistUrl})")
}
