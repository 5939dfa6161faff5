/*
 * Exercises the community screens through AppDriver: the Comunidade feed and the Cartas, Bloquear
 * CPF and Ranking overlays. Tests act through the UI and check the server through
 * RetrofitClient.api. signUp registers another account and saves its token in AuthStore, so the
 * next AppDriver.launch runs as that account. This is how the feed test passes one post between
 * two users: it calls AppDriver.end, signs up, then launches again. The default time zone is
 * captured when the class is built and restored after each test, because one test changes it.
 */
package app.tordafen.ui.community

import app.tordafen.AppDriver
import app.tordafen.data.api.CreateCommunityPostDto
import app.tordafen.data.api.RegisterDto
import app.tordafen.data.api.ReportCommunityPostDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TestBackend
import app.tordafen.data.auth.AuthStore
import app.tordafen.ui.open
import app.tordafen.ui.tapNear
import app.tordafen.ui.scrollToEnd
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 9's screens, opened as a user does: the Comunidade tab and Mais → Cartas, Bloquear CPF, Ranking. */
@RunWith(RobolectricTestRunner::class)
class CommunityScreensTest {
    @After
    fun end() = AppDriver.end()

    private val api get() = RetrofitClient.api(RuntimeEnvironment.getApplication())

    /** Signs a new account in as the app's session, outside the UI. */
    private fun signUp(name: String) = runBlocking {
        TestBackend.server
        val r = api.register(RegisterDto("$name${System.nanoTime()}@test.example", AppDriver.PASSWORD, name))
        AuthStore.get(RuntimeEnvironment.getApplication()).save(r.token, r.user.email, name)
    }

    /**
     * Read when the test instance is built, before any test changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun postsShowAcrossAccountsWithPagingHeartsOwnDeleteAndReports() {
        // Fixes the phone's zone, so the formatted post time below can be computed exactly.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        val a = AppDriver.launch().tap("Comunidade")
        a.waitFor("Publicar")
        // Publishing with an empty field must send nothing, so the server feed holds no post of
        // this account.
        a.tap("Publicar").settle()
        assertTrue("an empty post was sent", runBlocking { api.communityFeed().items.none { it.mine } })
        a.type("Compartilhe", "Apaga esse").tap("Publicar").waitFor("Apaga esse")
        // Deleting one's own post removes it from the list.
        a.tapNear("Apaga esse", "Apagar")
        a.settle()
        assertFalse(a.shows("Apaga esse"))
        a.type("Compartilhe", "Dia 3 sem apostar").tap("Publicar").waitFor("Dia 3 sem apostar")
        assertFalse("own post offers report", a.shows("Denunciar"))
        // The post that stays. Its id is used later for reports and hearts.
        val post = runBlocking { api.communityFeed().items.single { it.mine } }
        assertEquals("Dia 3 sem apostar", post.content)
        // The server's UTC time shows in the phone's time zone.
        a.waitFor(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.parse(post.createdAt).atZone(ZoneId.of("America/Sao_Paulo"))))
        // Ends this session, so the post becomes another account's post in the next launch.
        AppDriver.end()

        // A full page of newer posts and two reports from other accounts.
        signUp("Caio")
        // Twenty newer posts fill the first page, so the older post only appears after "Carregar
        // mais".
        runBlocking { repeat(20) { api.communityCreatePost(CreateCommunityPostDto("post $it", "APOIO")) } }
        // Two reports from two other accounts. The one sent through the UI below is the third.
        runBlocking { api.communityReportPost(post.id, ReportCommunityPostDto("SPAM")) }
        signUp("Duda")
        runBlocking { api.communityReportPost(post.id, ReportCommunityPostDto("SPAM")) }

        val b = AppDriver.launch().tap("Comunidade")
        b.waitFor("post 19")
        assertFalse(b.shows("Dia 3 sem apostar"))
        b.scrollToEnd().tap("Carregar mais").settle().scrollToEnd()
        b.waitFor("Dia 3 sem apostar")
        assertFalse("another's post offers delete", b.shows("Apagar"))
        // The heart button shows its count: tapping the empty heart at 0 must turn it into a
        // filled heart at 1.
        b.tapNear("Dia 3 sem apostar", "🤍 0")
        b.settle().waitFor("❤️ 1")
        // Uses post.id plus one as the feed cursor, and the first item there is expected to be the
        // post with one heart.
        assertEquals(1, runBlocking { api.communityFeed(post.id.toInt().plus(1).toString()).items.first().heartsCount })

        b.tapNear("Dia 3 sem apostar", "Denunciar")
        // Chooses the gambling-promotion reason by its radio button before sending.
        b.tapNear("Incentiva apostas", "Select")
        b.tap("Enviar").settle()
        // The server keeps reasons in arrival order: the two SPAM reports, then this one.
        assertEquals(listOf("SPAM", "SPAM", "GAMBLING_PROMOTION"), TestBackend.server.reportReasons(post.id))
        // The third report hides the post, so it leaves the list.
        assertFalse(b.shows("Dia 3 sem apostar"))
    }

    @Test
    fun lettersAreWrittenListedExpandedAndDeleted() {
        val app = AppDriver.launch().open("Cartas")
        // A body with no title must not be saved.
        app.tap("Nova carta").type("Carta", "Sem título").tap("Salvar").settle()
        assertTrue("an empty title was sent", runBlocking { api.lettersList().isEmpty() })
        app.type("Título", "Pro dia difícil").tap("Salvar").waitFor("Pro dia difícil")
        // The body is repeated 20 times so it is long enough to collapse behind "Ler tudo".
        app.tap("Nova carta").type("Título", "Lembra do porquê").type("Carta", "Você parou por você. " .repeat(20))
        app.tap("Salvar").waitFor("Lembra do porquê")
        app.tapNear("Lembra do porquê", "Ler tudo")
        app.waitFor("Mostrar menos")
        // Deletes the first letter, leaving only the second on the server.
        app.tapNear("Pro dia difícil", "Apagar")
        app.settle()
        assertFalse(app.shows("Pro dia difícil"))
        assertEquals(listOf("Lembra do porquê"), runBlocking { api.lettersList().map { it.title } })
    }

    @Test
    fun cpfExclusionIsRegisteredAndShownActive() {
        val app = AppDriver.launch().open("Bloquear CPF")
        app.waitFor("CPF não bloqueado")
        app.waitFor("SIGAP")
        // Confirming with the screen's defaults must store a temporary exclusion of 6 months.
        app.tap("Confirmar registro").waitFor("CPF bloqueado")
        val status = runBlocking { api.cpfExclusionStatus() }
        assertEquals(Triple(true, "TEMPORARY", 6), Triple(status.active, status.type, status.months))
    }

    @Test
    fun rankingListsBothAccountsInStreakOrderWithYouMarked() {
        // Adds a second account to the ranking. The launch that follows must still mark the
        // default user as "(você)".
        signUp("Bruno")
        val app = AppDriver.launch().open("Ranking")
        val you = app.waitFor("Ana (você)").boundsInWindow.top
        // The launched account must rank above the new one, at position 1.
        assertTrue(app.waitFor("Bruno").boundsInWindow.top > you)
        app.waitFor("posição 1 de")
        // Exactly one row carries the "(você)" mark.
        assertEquals(1, app.texts().count { it.endsWith("(você)") })
    }
}
