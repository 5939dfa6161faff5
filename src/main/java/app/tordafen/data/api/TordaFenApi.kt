/*
 * Declares the app's backend as a Retrofit service, where each suspend method binds one HTTP verb
 * and relative path to a call, and Retrofit builds the implementation at runtime. The configured
 * converter turns each @Body object into the request body and each response into the declared DTO
 * type. A caller runs a method inside a coroutine, which suspends until the response arrives. When
 * the status code is not 2xx, the call throws Retrofit's HttpException instead of returning. The
 * interface declares no headers, so any authentication has to be attached outside it.
 */
package app.tordafen.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's own path rather
 * than the host root.
 */
interface TordaFenApi {
    @POST("auth/login")
    suspend fun login(@Body body: LoginDto): AuthResponse

    /**
     * Sends no request body, so whatever identifies the session being refreshed must reach the
     * server through headers or cookies added outside this interface.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(): RefreshTokenResponse

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordDto): ForgotPasswordResponse

    @POST("auth/register")
    suspend fun register(@Body body: RegisterDto): AuthResponse

    @GET("auth/me")
    suspend fun me(): UserDto

    @GET("clean-days/stats")
    suspend fun cleanStats(): StatsDto

    @POST("payments/checkout")
    suspend fun checkout(@Body body: CheckoutRequest): CheckoutResponse

    @POST("payments/portal")
    suspend fun portal(): CheckoutResponse

    @GET("subscription/me")
    suspend fun subscription(): SubscriptionDto

    @GET("app/version")
    suspend fun appVersion(): AppVersionDto

    /**
     * A Unit return means the response body is discarded, so success is silent and only a failing
     * status surfaces, as an exception; the same holds for every other method here without a
     * declared result type.
     */
    @POST("devices/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatDto)

    @GET("blocklist/remote")
    suspend fun remoteBlocklist(): RemoteBlocklistDto

    @GET("dashboard/me")
    suspend fun dashboardMe(): DashboardMeDto

    @POST("clean-days/blocked-attempt")
    suspend fun reportBlockedAttempt(@Body body: BlockedAttemptDto)

    @POST("community/post")
    suspend fun communityCreatePost(@Body body: CreateCommunityPostDto): CommunityPostDto

    /**
     * With the default null, Retrofit leaves the cursor parameter out of the URL entirely; a
     * non-null value is URL-encoded and sent as cursor=value.
     */
    @GET("community/feed")
    suspend fun communityFeed(@Query("cursor") cursor: String? = null): CommunityFeedDto

    /**
     * The id is URL-encoded before it is substituted into {id}, and the POST carries no body, so
     * the id alone selects the post.
     */
    @POST("community/post/{id}/heart")
    suspend fun communityHeart(@Path("id") id: String): HeartTogglerResponseDto

    @POST("community/post/{id}/report")
    suspend fun communityReportPost(
        @Path("id") id: String,
        @Body body: ReportCommunityPostDto,
    ): ReportCommunityPostResponseDto

    @DELETE("community/post/{id}")
    suspend fun communityDeletePost(@Path("id") id: String)

    @GET("streak/leaderboard")
    suspend fun streakLeaderboard(): LeaderboardDto

    @GET("help/resources")
    suspend fun helpResources(): HelpResourcesDto

    /**
     * Shares HelpResourcesDto with helpResources, so the same model parses both responses.
     */
    @GET("help/crisis")
    suspend fun helpCrisis(): HelpResourcesDto

    // ─── Future Letter ───────────────────────────────────────────────────

    @GET("letters")
    suspend fun lettersList(): List<FutureLetterDto>

    @GET("letters/random")
    suspend fun lettersRandom(): FutureLetterDto

    @POST("letters")
    suspend fun lettersCreate(@Body body: CreateLetterDto): FutureLetterDto

    /**
     * Uses PATCH rather than POST, with the id in the path and the changed fields in the body, and
     * returns the letter as the server now holds it.
     */
    @PATCH("letters/{id}")
    suspend fun lettersUpdate(
        @Path("id") id: String,
        @Body body: UpdateLetterDto,
    ): FutureLetterDto

    @DELETE("letters/{id}")
    suspend fun lettersDelete(@Path("id") id: String)

    // ─── Streak freeze ───────────────────────────────────────────────────

    @GET("streak/status")
    suspend fun streakStatus(): StreakStatusDto

    @POST("streak/freeze")
    suspend fun streakUseFreeze(@Body body: UseFreezeDto): UseFreezeResponseDto

    // ─── Partner / Accountability ────────────────────────────────────────

    @GET("partners")
    suspend fun partnersList(): List<PartnerDto>

    @POST("partners")
    suspend fun partnerInvite(@Body body: InvitePartnerDto): PartnerDto

    @POST("partners/{id}/accept")
    suspend fun partnerAccept(@Path("id") id: String): PartnerDto

    @POST("partners/{id}/request-removal")
    suspend fun partnerRequestRemoval(@Path("id") id: String): CooldownRequestResponseDto

    @POST("partners/alerts/log")
    suspend fun partnerAlertLog(
        @Body body: LogPartnerAlertRequestDto,
    ): LogPartnerAlertResponseDto

    @GET("partners/alerts")
    suspend fun partnerAlerts(): PartnerAlertsResponseDto

    // ─── Lessons + Risk Windows ──────────────────────────────────────────

    @GET("lessons")
    suspend fun lessonsList(): LessonsListDto

    /**
     * The Int day is written into the path as decimal text, so day 3 requests lessons/3.
     */
    @GET("lessons/{day}")
    suspend fun lessonDetail(@Path("day") day: Int): LessonDetailDto

    /**
     * Takes the same day path parameter as lessonDetail, plus a body, and returns a dedicated
     * completion response rather than the lesson itself.
     */
    @POST("lessons/{day}/complete")
    suspend fun lessonComplete(
        @Path("day") day: Int,
        @Body body: CompleteLessonDto,
    ): CompleteLessonResponseDto

    @GET("risk-windows")
    suspend fun riskWindows(): RiskWindowsDto

    // ─── Panic Button ─────────────────────────────────────────────────────

    @POST("panic/trigger")
    suspend fun panicTrigger(@Body body: TriggerPanicDto): PanicEventDto

    @POST("panic/{id}/resolve")
    suspend fun panicResolve(
        @Path("id") id: String,
        @Body body: ResolvePanicDto,
    ): PanicEventDto

    @GET("panic/history")
    suspend fun panicHistory(): List<PanicEventDto>

    @GET("panic/stats")
    suspend fun panicStats(): PanicStatsDto

    // ─── Panic Coach ──────────────────────────────────────────────────────

    /** Sends a chat turn to the panic coach and returns its reply. */
    @POST("panic/coach/chat")
    suspend fun panicCoachChat(@Body body: CoachChatRequestDto): CoachChatResponseDto

    // ─── Emergency Contacts ───────────────────────────────────────────────

    @POST("panic/contacts")
    suspend fun addEmergencyContact(@Body body: CreateEmergencyContactDto): EmergencyContactDto

    @GET("panic/contacts")
    suspend fun emergencyContacts(): List<EmergencyContactDto>

    @DELETE("panic/contacts/{id}")
    suspend fun deleteEmergencyContact(@Path("id") id: String)

    // ─── PGSI Self-Assessment ─────────────────────────────────────────────

    /** Submits PGSI answers and returns the resulting snapshot. */
    @POST("pgsi/submit")
    suspend fun pgsiSubmit(@Body body: PgsiSubmitDto): PgsiSnapshotDto

    /** User's PGSI submission history. */
    @GET("pgsi/history")
    suspend fun pgsiHistory(): PgsiHistoryDto

    /** Whether PGSI is available for this user. */
    @GET("pgsi/availability")
    suspend fun pgsiAvailability(): PgsiAvailabilityDto

    // ─── Relapse logging ──────────────────────────────────────────────────

    /** Log a relapse incident from the user's perspective. */
    @POST("relapse")
    suspend fun relapseCreate(
        @Body body: CreateRelapseDto,
    ): RelapseCreatedDto

    /** Caller's relapse history. */
    @GET("relapse/history")
    suspend fun relapseHistory(): RelapseHistoryDto

    // ─── Blocklist Suggestions ────────────────────────────────────────────

    @POST("blocklist-suggestions")
    suspend fun suggestBlock(@Body body: CreateSuggestionDto): BlocklistSuggestionDto

    @GET("blocklist-suggestions/mine")
    suspend fun mySuggestions(): List<BlocklistSuggestionDto>

    // ─── Autonomnu Domain-Blokering ───────────────────────────────────────

    @GET("blocklist/domains")
    suspend fun listBlockedDomains(): List<BlockedDomainItemDto>

    @POST("blocklist/domains")
    suspend fun addBlockedDomain(@Body body: AddBlockedDomainDto): BlockedDomainItemDto

    // ─── Vault-Sparesystem ────────────────────────────────────────────────

    @GET("savings/summary")
    suspend fun vaultSummary(): VaultSummaryDto

    /**
     * Both paging parameters are optional and a null one is omitted. For example, listDeposits()
     * sends no query string, while listDeposits(skip = 20, take = 10) requests
     * savings/deposits?skip=20&take=10.
     */
    @GET("savings/deposits")
    suspend fun listDeposits(
        @Query("skip") skip: Int? = null,
        @Query("take") take: Int? = null,
    ): VaultDepositsPageDto

    @POST("savings/deposits")
    suspend fun createDeposit(@Body body: CreateDepositDto): VaultDepositDto

    /**
     * Reports a detected transaction and returns Unit, so the caller gets no created record back,
     * unlike createDeposit.
     */
    @POST("savings/detected-transaction")
    suspend fun reportDetectedTransaction(@Body body: DetectedTransactionDto)

    // ─── Root-detektion ──────────────────────────────────────────────────

    @POST("security/root")
    suspend fun reportRoot(@Body body: ReportRootDto): ReportRootResponseDto

    // ─── CPF Self-Exclusion ──────────────────────────────────────────────

    @POST("cpf-exclusion/activate")
    suspend fun cpfExclusionActivate(
        @Body body: ActivateCpfExclusionDto,
    ): CpfExclusionActivateResponseDto

    /**
     * Reads the status with a GET and no parameters, separate from the activate call above, which
     * returns its own response type.
     */
    @GET("cpf-exclusion/status")
    suspend fun cpfExclusionStatus(): CpfExclusionStatusDto
}
