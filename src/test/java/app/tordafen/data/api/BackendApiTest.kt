/*
 * Runs the app's real RetrofitClient and interceptors against TestBackend's server, under a plain
 * Application so TordaFenApp's onCreate does not run. The tests check register and login outcomes,
 * case-folding of e-mails, stats windows and the subscription tier, and how expiring, expired and
 * rejected tokens change the stored session. Before each test, @Before references the server and
 * clears AuthStore, so each test starts signed out.
 */
package app.tordafen.data.api

import android.app.Application
import app.tordafen.data.auth.AuthStore
import app.tordafen.data.blocklist.BigBlocklist
import app.tordafen.data.blocklist.DomainHashSet
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException

/** The app's RetrofitClient and its interceptors against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendApiTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val store get() = AuthStore.get(ctx)
    private val api get() = RetrofitClient.api(ctx)

    @Before
    fun signedOut() = runBlocking {
        // Referencing the server ensures it exists before any call.
        TestBackend.server
        store.clear()
    }

    /**
     * Returns the HTTP status of a failing call; a call that succeeds makes the cast throw, which
     * fails the test.
     */
    private fun code(call: suspend () -> Any?) = (runCatching { runBlocking { call() } }.exceptionOrNull() as HttpException).code()

    /**
     * Reads exp from the token's payload, the second dot-separated base64url part of a JWT.
     */
    private fun exp(token: String) =
        Regex(""""exp":(\d+)""").find(String(Base64.getUrlDecoder().decode(token.split(".")[1])))!!.groupValues[1].toLong()

    private fun signedUp(): AuthResponse = runBlocking {
        // A unique address per call; the session is saved so later calls are authenticated.
        api.register(RegisterDto("u${System.nanoTime()}@test.example", "segredo", "Ana"))
            .also { store.save(it.token, it.user.email, it.user.displayName) }
    }

    @Test
    fun registerLoginThenStatsAndSubscriptionFollowWhatWasSent() = runBlocking {
        val email = "Bia${System.nanoTime()}@Test.Example"
        val registered = api.register(RegisterDto(email, "segredo", "Bia"))
        assertEquals(email.lowercase(), registered.user.email)
        // Re-registering the lower-cased address gives 409, so e-mails are compared without case.
        assertEquals(409, code { api.register(RegisterDto(email.lowercase(), "outra", "Outra")) })
        // A wrong password gives 401.
        assertEquals(401, code { api.login(LoginDto(email, "errada")) })

        val login = api.login(LoginDto(email, "segredo"))
        assertEquals(registered.user.id, login.user.id)
        store.save(login.token, login.user.email, login.user.displayName)
        assertEquals(registered.user, api.me())

        assertEquals(0, api.cleanStats().blockedAttempts)
        api.reportBlockedAttempt(BlockedAttemptDto("bet365.com", "DNS", Instant.now().toString()))
        api.reportBlockedAttempt(BlockedAttemptDto("betano.com", "ACCESSIBILITY", Instant.now().minusSeconds(3 * 86400).toString()))
        val stats = api.cleanStats()
        // Two reports, one now and one three days back: total 2, last 24 hours 1, last 7 days 2.
        assertEquals(listOf(2, 2, 1, 2), listOf(stats.blockedAttempts, stats.total, stats.last24h, stats.last7d))

        val sub = api.subscription()
        assertEquals("FREE", sub.tier)
        assertFalse(sub.isActive || sub.isTrialing)
    }

    @Test
    fun tokenWithLessThanADayLeftIsRefreshed() = runBlocking {
        val user = signedUp().user
        // A token with an hour left is under a day, so the interceptor must swap it during the
        // next request.
        val short = TestBackend.server.issueToken(user.id, ttlSeconds = 3600)
        store.saveToken(short)
        assertEquals(user, api.me())
        val now = store.tokenBlocking()!!
        assertNotEquals(short, now)
        // The new token's expiry must lie more than a day ahead.
        assertTrue(exp(now) > Instant.now().epochSecond + 86400)
    }

    @Test
    fun expiredTokenIsClearedBeforeTheRequest() = runBlocking {
        val user = signedUp().user
        // A negative TTL gives a token that is already expired.
        store.saveToken(TestBackend.server.issueToken(user.id, ttlSeconds = -60))
        // forgotPassword still succeeds with the token gone, and the stored token is null
        // afterwards.
        assertTrue(api.forgotPassword(ForgotPasswordDto(user.email)).ok)
        assertNull(store.tokenBlocking())
    }

    @Test
    fun a401ClearsTheSession() = runBlocking {
        // Replacing the last four characters breaks the signature, so the server answers 401.
        store.saveToken(signedUp().token.dropLast(4) + "AAAA")
        assertEquals(401, code { api.cleanStats() })
        assertNull(store.tokenBlocking())
    }

    @Test
    fun bigBlocklistDownloadsFromTheSetting() {
        try {
            assertTrue(BigBlocklist.download(ctx)!! >= BigBlocklist.MIN_ENTRIES)
            assertTrue(BigBlocklist.matches("www.bet365.com"))
        } finally {
            // BigBlocklist.set is global, so it is reset to EMPTY even if an assertion fails, and
            // later tests match nothing by accident.
            BigBlocklist.set = DomainHashSet.EMPTY
        }
    }
}
